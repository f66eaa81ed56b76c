/*
 * Runs a playlist screen for audio: it gets a Playlist either built at once from resource arrays
 * or loaded and expanded by Radio132236_PlaylistManager, shows it through PlaylistAdapter in a
 * RecyclerView, and turns button, row and menu taps into action intents for a bound AudioService.
 * onStart binds AudioService and registers three LocalBroadcastManager receivers, and onStop
 * unbinds and unregisters them, so service broadcasts only reach the screen between those two
 * calls. The manager returns playlists through its static current-playlist slot plus broadcasts,
 * and PlaylistManagerReceiver moves that object into the playlist field, reconciles it with the
 * service's list and redraws. Row context menus set ringtones through SetRingtoneService after a
 * write-settings and storage permission chain, share text, drive AudioCacheService downloads, and
 * open a track info dialog that background info tasks fill in.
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
import com.fenvetor.alabama.CacheItem.CacheState;
import com.fenvetor.alabama.Playlist.AdvanceReason;
import com.fenvetor.alabama.Playlist.PlaylistExpander;
import com.fenvetor.alabama.Playlist.PlaylistSource;
import com.fenvetor.alabama.Playlist.RepeatMode;
import com.fenvetor.alabama.Playlist.ShuffleMode;
import com.fenvetor.alabama.PlaylistAdapter.ItemClickListener;
import com.fenvetor.alabama.PlaylistAdapter.ContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the play, pause and stop buttons, and hands itself to
 * PlaylistAdapter as both item-click and context-menu listener, so row taps arrive in onItemClick
 * and long presses in onCreateItemContextMenu, each with the row's index.
 */
public class Radio132236 extends AndromoActivity
        implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultIndex, and both share
     * paths pass it to StationNames.getName when they have no track text to share.
     */
    int themeColor = -1;
    /**
     * The trackInfo strings hold the text of the track info dialog: setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be shown again with the same text.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;

    /**
     * Only written when onToolbarSwatchReady gets a swatch other than -1; it then becomes the
     * background colour of the music controls bar.
     */
    private int toolbarColor;

    private static boolean ready = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * The list shown on screen. It may be a separate object from the service's playlist: matches()
     * decides whether the two count as the same, and onServiceConnected and
     * PlaylistManagerReceiver can replace this field with the service's or the manager's object.
     */
    private Playlist playlist;

    /**
     * Set only by audioCacheConnection and null before that, so every caller checks it; several
     * context menu actions then fall back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop; a null field is how onStart knows it must register that receiver again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistLoader trackCacheHolder;
    /**
     * Cancelled with interruption and cleared in onStop, so a reconciliation pass does not keep
     * running once the screen is no longer visible.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills its child views and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Saved and restored under the "LastBad7Html" key; isNotLastBadHtml compares an item's uri
     * with it, and a live stream whose uri equals it gets empty info at once instead of a
     * StreamInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * Hold the ringtone action (1 ringtone, 2 notification sound, 3 alarm) and the row index that
     * wait on a permission answer, with -1 meaning nothing is pending. They must stay set across
     * the asynchronous dialog, permission and settings-screen steps, and every ending of that flow
     * puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Starting values only; applyToolbarTheme overwrites both in onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The info task now running, if any; onDestroy and the progress dialog's cancel listener
     * cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row whose info is being fetched. It is saved in the bundle under "GettingTrackInfo" so
     * onCreate can see that a request was in flight, and it is what onPrepareDialog(3) reads to
     * choose which info task to start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll offset of the info dialog, saved only while the dialog is showing and reset
     * to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onCreate uses it, together
     * with a pending info item, to load an expandable playlist with a max age of 0 instead of 24
     * hours.
     */
    boolean showingTrackInfo;

    /**
     * Both views are found lazily. onStop sets seekBar to null and only the Stopped broadcast
     * looks it up again, so progress updates fall back to the time text alone while it is null.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Created with the no-argument constructor, it uses the looper of the thread that builds the
     * activity, the main thread, so Runnables posted from info task callbacks run where dialogs
     * can be touched.
     */
    private final Handler handler = new Handler();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Row to play once both a playlist and the service exist, read from the "AutoPlayTrack" extra
     * only on a fresh start so a recreated activity does not play it again; -1 means none, and
     * whichever of onServiceConnected or refreshPlaylistView can act first resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag is carried in the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True on a fresh start not opened from a notification: once the service is bound the first
     * track is played, unless the service is already paused on this same list. Cleared after the
     * first attempt whether or not anything played.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track resource arrays describe a playlist that must be expanded by the manager;
     * it selects the load-from-file path in onCreate and the save and reload paths in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Feature switches: they decide which entries onCreateItemContextMenu adds and are checked
     * again in onContextItemSelected, so a disabled entry does nothing even if its group id
     * arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding is set before bindService so a second onStart does not bind twice while the
     * first connection is pending; serviceBound turns true in onServiceConnected. onStop clears
     * both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * On connection it takes the service from the binder, refreshes the now-playing views, makes
     * the service and this screen share a playlist, then spends any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from a reference held by the binder, and audioService is
            // null-checked below before it is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it only changes anything when the
            // service already plays a list matching this one.
            updateNowPlayingUi();
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                // onStop stops the blinker, so reconnecting to a service already paused on this
                // playlist would otherwise leave the time steady until the next Paused broadcast.
                if (audioService.getState() == PlaybackState.Paused &&
                        timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks gets this screen's playlist with auto-start off, so
                // binding alone does not begin playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play may start only when the service is stopped, or paused on some other
                // list; a paused matching list is left for the user. Example: service paused on
                // this same list with autoPlayTrack 2, nothing plays, yet autoPlayTrack still
                // becomes -1 so it cannot fire later.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over the generic first-track request, and both
                // flags are cleared here so refreshPlaylistView does not repeat them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * On each connection it names the cache service's current file and asks it to load the
     * Radio132236 cache file when that is not loaded yet.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is kept; only the flag and trackCacheHolder are
            // cleared.
            cacheBound = false;
            trackCacheHolder = null;
        }
    };

    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Flipped on every run, so successive runs hide then show the time, starting with hidden;
        // code that stops the blinker sets the view back to VISIBLE itself because it may stop
        // while the time is hidden.
        private boolean visible = false;

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * True only while bound to a service whose playlist matches this screen's; the broadcast
     * receiver and the play/pause buttons depend on it, so broadcasts about a list started
     * elsewhere are ignored here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Formats a row for sharing: the title, then in brackets whichever of artist, album and year
     * exist, comma-separated; remote items add their uri after a space; a blank title falls back
     * to the uri alone. Examples: title Song with artist A and year 1999 gives "Song (A, 1999)";
     * with only album B it gives "Song (B)". The text is then wrapped in the listening_to string,
     * so even a null item yields that string with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // When the artist is missing the album takes the first slot, and when both are
                // missing only the year is shown, so no bracket starts with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address as well as the title.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents addressed to its
     * own class; previous and next move the service when it plays this list and otherwise only
     * move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service and then sends the
                    // play action with the list's current index, 0 when there is no playlist, so
                    // the service starts whichever row is current here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, audioService.getClass());
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this list: moving the local index and redrawing marks the new
                    // row, and the next play starts from it. Example: current index 3, previous
                    // makes it 2, and pressing play then sends TRACK_INDEX 2.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL, null
                // included, switches to SEQUENTIAL.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or a null mode as OFF, and each change shows its own toast.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the manager to write the playlist to Radio132236_playlist.json. The playlist itself
     * travels through the manager's static current-playlist slot, not the intent, so it is placed
     * there before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvetor.alabama.Radio132236.PlaylistManager.action.SAVE");
        saveIntent.setClass(this, Radio132236_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132236_playlist.json");
        Radio132236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds, unregisters
     * the receivers and stops the blinker, leaving the time visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two writes of the same file are not
        // started at once.
        if (playlistExpandable &&
                !Radio132236_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing these forces fresh lookups; a null trackTitleView also makes the next
        // updateNowPlayingUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Only acts while the service plays this playlist. The title is written only when
     * trackTitleView is null, so text set by broadcasts is not overwritten on every call. Position
     * -1 shows 0:00, and while playing progressUpdater is queued once for 1000 ms later and then
     * keeps itself going.
     */
    private void updateNowPlayingUi() {
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int audioPosition = audioService.getPosition();
                setTimeText(audioPosition != -1 ? TimeFormatter.format(audioPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Collapses the refresh item's action view and drops any pending request, so
     * onCreateOptionsMenu will not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the options menu exists
     * there is no item, so the request is stored and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
     * Non-phone devices get no ringtone menu entry and are refused when setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is always allowed there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132236_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Prefers this screen's playlist, then the service's mode, then SEQUENTIAL. The playlist's own
     * field is returned as it is, so the result can be null. Example: onCreate of a new instance
     * has neither playlist nor service yet and gets SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when no row
     * is fully visible) for refreshPlaylistView to scroll back to, plus the playlist's playback
     * state name and current index. commit() writes synchronously, so the values are stored before
     * onPause returns or before the refresh action starts expanding.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * -1 means no swatch text colour: textColor then comes from the toolbar theme when that
     * attribute resolves, else keeps its last value. accentColor starts equal to textColor and
     * becomes the theme's tint of it when a theme exists. The colour then tints the play, pause
     * and stop icons with SRC_IN and recolours the title and time text.
     */
    private void applyToolbarTheme(final int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = swatchTextColor;
        }

        accentColor = textColor;

        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch of -1 leaves the controls background alone; the text colour is passed on either
        // way, where -1 again means fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    /**
     * Builds the controls, restores saved state, decides how the playlist is obtained and applies
     * the first theme colours; auto-play itself waits for the service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132236_activity_title);

        // The controls layout replaces the ViewStub in place; setInflatedId(NO_ID) keeps the
        // inflated root's own id rather than giving it a new one, and a null result hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known, and this activity becomes their click
        // listener.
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

        // The list is expected in the layout; setHasFixedSize tells the RecyclerView that item
        // changes do not alter its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        final Bundle config = savedInstanceState;

        boolean showTrackInfo = false;
        // Only present after recreation: it brings back the info dialog state, status text and
        // refresh flags that onSaveInstanceState stored.
        if (config != null) {
            showTrackInfo = config.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = config.getString("LastBad7Html");
            pendingTrackInfoItem = config.getParcelable("GettingTrackInfo");
            // A request still in flight counts as showing info, which below makes an expandable
            // playlist load with max age 0 instead of 86,400,000 ms (24 hours).
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = config.getString("TrackInfoTitle");
            this.trackInfoAlbum = config.getString("TrackInfoAlbum");
            this.trackInfoArtist = config.getString("TrackInfoArtist");
            this.trackInfoYear = config.getString("TrackInfoYear");
            this.trackInfoShoutcast = config.getString("TrackInfoShoutcast");
            this.trackInfoDescription = config.getString("TrackInfoDescription");
            trackInfoScrollY = config.getInt("TrackInfoScrollY", 0);

            statusText = config.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = config.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = config.getBoolean("NeedRefreshAction");
            playlistExpandable = config.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so rotating does not replay a requested track; launches
            // from a notification never auto-play the first track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the manager is already loading, a fresh start works out expandability from the
        // resource arrays while a recreated one keeps the saved flags, and the animation only
        // starts if an expansion is underway; the result arrives later as a broadcast.
        if (Radio132236_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio132236_track_types,
                        R.array.Radio132236_track_files);
            }

            if (Radio132236_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the saved file by the manager, and
            // any other playlist is built here at once from the parallel resource arrays of files,
            // titles, descriptions and types.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio132236_track_types,
                    R.array.Radio132236_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean okToLoadFromFile = !this.showingTrackInfo && !showTrackInfo;
                // The max age is in milliseconds: 86,400,000 is 24 hours.
                loadPlaylist(okToLoadFromFile ? 86400000L : 0L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio132236/radio_playlist_516169_504518_132236";
                PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio132236_track_files,
                        R.array.Radio132236_track_titles,
                        R.array.Radio132236_track_descriptions,
                        R.array.Radio132236_track_types);

                withTracks.source = PlaylistSource.AUTOMATIC;
                // Here neither playlist nor service exists yet, so getPlaylistMode yields
                // SEQUENTIAL.
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                // This creates the adapter; audioService is still null, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colours until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the manager to read Radio132236_playlist.json if it is no older than maxAge
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132236.PlaylistManager.action.LOAD");
        loadIntent.setClass(this, Radio132236_PlaylistManager.class);
        loadIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132236_playlist.json");

        loadIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * Seeds the manager's static slot with a playlist carrying path, source, modes and owner but
     * built without addTracks, then sends the resource array ids so the manager fills it and saves
     * it to the json file afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops
     * the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvetor.alabama.Radio132236.PlaylistManager.action.EXPAND");
        expandIntent.setClass(getApplicationContext(), Radio132236_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio132236/radio_playlist_516169_504518_132236";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio132236_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132236_track_files);

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132236_track_titles);

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132236_track_descriptions);

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132236_track_types);

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132236_playlist.json");

        expandIntent.putExtra(
                "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. If the service is present it spends a pending auto-play under
     * the same rule as onServiceConnected: stopped, or paused on a different list. Example:
     * autoPlayTrack 4 with the service stopped plays row 4, then both autoPlayTrack and
     * autoPlayPending are cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio132236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by every activity that opens the same name, unlike
     * getPreferences, which is private to this activity; REPEAT_MODE and PLAYLIST_MODE are stored
     * here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on the service and on this screen's playlist, which may be separate objects,
     * stores its name under REPEAT_MODE, and shows a toast only for non-empty text; menu paths
     * pass null to change silently.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The shuffle mode is written straight onto both this playlist and the service's playlist
     * object, then stored by name under PLAYLIST_MODE; null or empty text means no toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pause is shown only when playing and the service plays this list; otherwise play is shown.
     * Example: another screen's list is playing, isPlaying is true but the list check fails, so
     * play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean state = isPlaying &&
                isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean configRetained;

    /**
     * Stores the info dialog state, status text and refresh flags for onCreate. The scroll offset
     * is read from the dialog only while it is showing; otherwise no offset is stored and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists only, the manager's last status decides what happens on return:
     * EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any other status
     * keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, and
     * clears configRetained, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    /**
     * Cancels any info fetch and forgets its row, and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Rebinds the service unless it is bound or binding, registers the three receivers that onStop
     * removed, and refreshes the now-playing views.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent =
                    new Intent("com.fenvetor.alabama.audio.action.START");
            startIntent.setClass(this, AudioService.class);

            // The value 3 is the player type this class sends on every play and binding request to
            // the service.
            startIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection's
            // onServiceConnected does the rest.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this
                // process reach these receivers.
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
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this refreshes at once from the
        // old reference; on a first start it does nothing until the connection arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Toast toast = null;

    /**
     * The accepted values equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * (1, 2 and 4), which is what setRingtoneFromTrack passes; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int action) {
        int resId;
        switch (action) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + action);
        }

        return getString(resId);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Takes a menu action 1, 2 or 3. The pending fields are set first because the answer may
     * arrive later in onRequestPermissionsResult. Without storage permission it shows the
     * rationale dialog or asks directly and returns with the fields still set; with permission it
     * maps the action to a RingtoneManager type, sets the ringtone and clears them.
     */
    private void requestRingtonePermission(int action, int index) {
        pendingPermissionType = action;
        pendingPermissionPosition = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending action doubles as the request code, as in
                                        // the direct request below.
                                        ActivityCompat.requestPermissions(Radio132236.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        // Declining leaves nothing pending.
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
                return;
            }

            // The action doubles as the request code, which is how onRequestPermissionsResult
            // knows which sound type to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }

        switch (action) {
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Opens the system screen for granting write-settings to this package; onActivityResult then
     * continues into requestRingtonePermission, so the chain is write settings, storage
     * permission, then the ringtone itself.
     */
    private void requestWriteSettingsPermission(int action, int index) {
        pendingPermissionType = action;
        pendingPermissionPosition = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // pending action.
                                startActivityForResult(settingsIntent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the ringtone actions; an empty result array, as when the request is
     * interrupted, counts as denied. Pending fields are cleared afterwards in every case, other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtoneFromTrack(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // The user can return without granting, so the permission is checked again; with it,
            // the stored action resumes at the storage permission step, and without it the pending
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is created and reused, its text replaced each time, rather than building a new one
     * per message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and not a ringtone on a device without telephony; each failure shows its own toast.
     * The action is a RingtoneManager type and also names the sound in error messages. Success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int itemIndex, int action) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(action));

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && action == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", action);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(action));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null uri returns false, and so does a uri equal to lastBadHtml.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Only the exact ShoutcastInfo.empty() object counts as no info, since it is compared by
     * identity. With info, a song title is added below the track title after a blank line made of
     * two line separators. Artist, album and year are always blanked, so onPrepareDialog hides
     * those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() :
                    item.title;
            // Status reads online for any non-zero status and offline for 0; current and unique
            // listeners share one line, then peak listeners, max listeners and bitrate follow, one
            // per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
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
     * Called from the info task callbacks. The task and pending item are cleared first; the rest
     * is posted to the handler so it runs on the main thread, closing the progress dialog, filling
     * the fields, resetting scroll to 0 and showing dialog 2, which runs onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is still there.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so the service's playlist is
        // compared by identity with the new one. When the service holds a different but matching
        // object, the new list takes over the service's current track. This keeps the playing
        // position in the list.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkState();
                if (playingPlaylist != newPlaylist) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The old list's index is kept when it still points at the item the service is
                    // playing; otherwise the item is looked up in the new list, by indexOf first
                    // and by uri second. Example: service item at 4, new list has an extra row
                    // before it, so indexOf gives 5.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that finds nothing, -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Track info (group 6) is added for any non-null item; the
     * sound and share entries depend on the feature switches, and the ringtone also on a telephony
     * device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled &&
                        isPhoneDevice()) {
                    menu.add(1,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 goes to super. Group 6 opens the info request; every other group listed in the
     * switch acts on the row, and once matched the method returns true even when a condition
     * blocks the action; only group ids absent from the switch reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // ringtone
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound entries need write-settings first; without it the settings
                            // screen flow runs and then resumes at the storage permission step.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;

                    // notification sound
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;

                    // alarm sound
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;

                    // share
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);
                                    // If the formatted text is empty the station name from
                                    // themeColor is shared instead.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                StationNames.getName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // download and play
                    case 11:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null &&
                                    item2.isDownloadable() &&
                                    !item2.type.isLiveStream()) {
                                // Builds a PLAY intent for the service and wraps it in a
                                // PendingIntent handed to the cache service as the autoplay
                                // intent. It also carries a PendingIntent for the manager's load
                                // intent, so the service can load this playlist by id. Each
                                // PendingIntent gets a fresh IdGenerator request code; with flags
                                // 0 an equal intent under the same code would return an earlier
                                // PendingIntent with its old extras.
                                int rc = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item2.title;

                                Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY");
                                playIntent.setClass(this, AudioService.class);
                                playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.fenvetor.alabama.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra(
                                        "com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio132236_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio132236_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio132236_playlist.json");

                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent notificationIntent = PendingIntent.getService(
                                        this,
                                        rc,
                                        playIntent,
                                        0);

                                if (notificationIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(
                                                item2.uri,
                                                false,
                                                true,
                                                notificationIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.fenvetor.alabama.AudioCache.action.DOWNLOAD");
                                        downloadIntent.setClass(
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.fenvetor.alabama.extra.FROM_URI",
                                                item2.uri);
                                        downloadIntent.putExtra(
                                                "com.fenvetor.alabama.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
                                                notificationIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    // download in background
                    case 12:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null &&
                                    item2.isDownloadable() &&
                                    !item2.type.isLiveStream()) {
                                // Queues the download without any autoplay; the fallback when
                                // unbound sends DOWNLOAD with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item2.uri);
                                    return true;
                                }
                                Intent downloadIntent =
                                        new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD");
                                downloadIntent.setClass(
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.fenvetor.alabama.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra(
                                        "com.fenvetor.alabama.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;

                    // cancel download
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (playlist != null &&
                                audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                                return true;
                            }
                        }
                        break;

                    // play
                    case 14:
                    // Both play groups start the row through playTrack.
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // pause
                    case 16:
                        // Pause and stop only act on the row the service is currently playing from
                        // this list; for other rows the method still returns true.
                        if (audioService != null &&
                                playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction());
                            pauseIntent.setClass(this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;

                    // stop
                    case 17:
                        if (audioService != null &&
                                playlist != null &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction());
                            stopIntent.setClass(this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;

                    // reset progress
                    case 18:
                        if (audioService != null &&
                                playlist != null) {
                            boolean reset = false;
                            // For the row now playing, playback stops before the stored progress
                            // is zeroed; other rows only have their progress zeroed. Both need the
                            // cache service, and the list redraws to show the reset.
                            if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.getItemUri(index),
                                            0);
                                }

                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);

                                reset = true;
                            }

                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // delete
                    case 19:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                // Deletes the cached file through the bound service, or through a
                                // DELETE intent when not bound.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item2.uri);
                                    return true;
                                }
                                Intent deleteIntent =
                                        new Intent("com.fenvetor.alabama.AudioCache.action.DELETE");
                                deleteIntent.setClass(
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.fenvetor.alabama.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The row is remembered and progress dialog 3 is shown; its onPrepareDialog starts
                // the actual fetch.
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is the track info view, created once and then refilled by onPrepareDialog each time
     * it is shown; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running info task and discards the dialog so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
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
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 each section is shown only when its text is non-empty, with the title falling
     * back to track_has_no_title. For dialog 3 it starts the info fetch for pendingTrackInfoItem,
     * or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each section's heading, rule and text are shown or hidden together, so an empty
                // field leaves no stray heading.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the new text is laid out; it is only restored when a description exists.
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
            }
        } else if (id == 3) {
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if (infoItem != null) {
                // Live streams query the stream unless their uri matches lastBadHtml, in which
                // case empty info is shown at once.
                if (infoItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(infoItem.uri)) {
                        this.pendingTrackInfoItem = infoItem;
                        StreamInfoTask.Callback streamListener = new StreamInfoTask.Callback() {
                            @Override
                            public void onInfoReady(ShoutcastInfo info) {
                                showTrackInfo(infoItem, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(infoItem.uri);
                        return;
                    }
                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = infoItem;
                StreamInfoTask.Callback fileListener = new StreamInfoTask.Callback() {
                    @Override
                    public void onInfoReady(ShoutcastInfo info) {
                        showTrackInfo(infoItem, info);
                    }
                };
                // Non-stream items use the same callback: assets are read from a file descriptor,
                // anything else through UrlInfoTask by uri.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder.
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still ends in the info dialog, with empty
                        // stream info, posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                UrlInfoTask uriTask = new UrlInfoTask(fileListener);
                trackInfoTask = uriTask;
                uriTask.execute(infoItem.uri);
                return;
            }

            // No pending item means nothing to fetch, so the progress dialog is removed; posting
            // runs the removal after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Writes the given formatted position into the time view, looking the view up lazily; nothing
     * happens if the layout has no such view.
     */
    private void setTimeText(String remaining) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(remaining);
        }
    }

    /**
     * Updates the seek bar and time once a second while the service is playing, rescheduling
     * itself only then, so it stops on its own at pause or stop. Position -1 shows 0:00; the seek
     * bar is given -1, which ProgressBar clamps to 0. Without a seek bar only the time text is
     * updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Marks the row current locally, takes the item from the adapter, and needs both that item and
     * the service. The playlist goes to the service with auto-start off before the play intent,
     * and trackTitleView is cleared so updateNowPlayingUi writes the new title.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(itemIndex) :
                null;

        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction());
            intent.setClass(this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            trackTitleView = null;

            // When not bound, it binds using the play intent and lets onServiceConnected refresh
            // the views; when bound, it refreshes them now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when disabled. Refresh stays only
     * when needRefreshAction is set, and a refresh animation requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshMenuItem;

    /**
     * Items handled here mark consumed; the rest, including the shuffle items and repeat items
     * with no playlist, still reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.share:
                // The service's now-playing text is preferred when it is active and the text is
                // neither empty nor the no_track string, with a remote item's uri added after a
                // space; otherwise the list's current row is formatted, and the station name is
                // the last fallback.
                String shareText = "";
                AudioItem audioItem;
                if (audioService != null &&
                        audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so the list can return to it after the expanded
                // playlist is shown.
                savePlaybackState();
                expandPlaylist();
                consumed = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Turns service broadcasts into view changes, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing and Stopped reset
                // the position to 0:00; Paused starts the blinker, while Preparing, Playing and
                // Stopped stop it and leave the time visible. Every state ends with the list
                // redrawn so row markers follow.
                switch (PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the title unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    final int progress = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the title is cleared instead. Example: a stopped service sends
                // "Song" while the title reads "Song", so the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            // An ERROR broadcast puts its message in the title; a missing message leaves the title
            // unchanged.
            if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results: loaded and expanded playlists replace the playlist field, a failed
     * load starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; likewise getPlaylistMode below still reads the old list's
                // shuffle mode, which the new list then inherits. Repeat is always reset to OFF.
                boolean currentPlaylistLoaded =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio132236_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // When the service had no list or the old matching one, it gets the new object
                    // so both sides share it.
                    if (currentPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused &&
                                timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, computed before the field changes, but no save follows
                // because the expand request asked the manager to save afterwards.
                boolean currentPlaylistExpanded =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio132236_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (currentPlaylistExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
     * Reconciles cache records with the playlist and the files on disk in the background, and with
     * the service's state when one is bound. The loop checks isCancelled before each row, so
     * onStop's cancel(true) ends it early. The result says whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132236 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateMade = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every row.
                final boolean keepCachedEnabled = CacheSettings.isCachingEnabled();
                final boolean cacheAllEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // When the service plays another list, currentItem is
                            // AudioItem.empty(), so this row is compared against that.
                            boolean isCurrentFile = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // fileExists is false whenever caching is disabled, so turning
                                    // caching off clears every cached flag. Example: a cached row
                                    // whose file was deleted has its cached flag set to false.
                                    boolean fileExists =
                                            keepCachedEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        updateMade = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists,
                                    // otherwise its state returns to NONE.
                                    boolean fileExists =
                                            keepCachedEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updateMade = true;
                                }

                                CacheState state = cacheItem.state;
                                // With auto-download on, queued rows are queued again in the cache
                                // service, but only downloadable non-stream items; a PLAYING or
                                // STREAMING mark on any row the service is not playing becomes
                                // STOPPED.
                                if (cacheAllEnabled && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentFile)) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    updateMade = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused.
                            if (isCurrentPlaylist && isCurrentFile) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            isStream ?
                                                    CacheState.STREAMING :
                                                    CacheState.PLAYING);
                                    updateMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updateMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows with a valid cached file or
                    // any other state are skipped with continue, so they do not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists =
                                            keepCachedEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            keepCachedEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updateMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updateMade);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateMade = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (!this.isCancelled() && updateMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

}
