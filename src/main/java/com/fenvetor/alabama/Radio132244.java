/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView with play, pause and stop
 * controls, and drives playback by sending intents to AudioService, which it binds in onStart and
 * unbinds in onStop. The playlist is built either straight from resource arrays or, when it is
 * expandable, through Radio132244_PlaylistManager, whose local broadcasts swap a new Playlist in,
 * hand it to the service and refresh the list. AudioService broadcasts state, position,
 * now-playing text and errors, which AudioServiceReceiver turns into button, title, time and seek
 * bar changes, but only while the service is playing this screen's playlist. The long-press menu
 * leads to an asynchronous track-info lookup shown through two managed dialogs, to ringtone,
 * notification and alarm setting behind permission checks, and to sharing. Shuffle and repeat
 * modes, list scroll position and dialog state are kept in preferences and the instance bundle so
 * a recreated screen resumes where it was.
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
import android.media.AudioManager;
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
 * Serves as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshList passes this activity for both adapter listeners, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio132244 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background color of the music controls bar, stored by onToolbarSwatchReady only when it
     * receives a color other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Replaced on each onStart by the value from PodcastPreferences; STREAM holds only until the
     * first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Obtained in onCreate, before onStart registers the three receivers through it and onStop
     * unregisters them, so the lifecycle order keeps it non-null wherever it is used.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and nulls it, so a second onStart cannot
     * register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starting colors that applyToolbarColor overwrites; the icon color is what the control views
     * are tinted with, while the text color is derived from it through the toolbar theme.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks that bindService
     * was already called; onStart binds only when both are false, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the Share entry of the long-press menu, while shareMenuVisible decides whether the
     * toolbar share item is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Display rotation read in onCreate; -1 remains if the default display is null.
     */
    private int screenRotation = -1;

    /**
     * Both are created in onCreate; layoutManager also serves savePlaylistState and refreshList,
     * which store and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Button and text views are looked up lazily with findViewById and cached; onStop drops
     * trackTitleView and seekBar so the next lookup finds the views of the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Created on the thread that constructs the activity, the main thread, so showTrackInfo and
     * onPrepareDialog can post dialog changes back to it.
     */
    private final Handler handler = new Handler();

    /**
     * refreshMenuItem is set only in onCreateOptionsMenu; progressPending remembers a
     * showRefreshAction call made before the menu existed, and refreshNeeded decides whether the
     * refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * True when the tracks are loaded or expanded by the playlist manager instead of being built
     * directly from resource arrays; onRestart refreshes and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected, whichever first sees a bound service together with a playlist, evaluates
     * it and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfigChange;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it takes
     * priority over autoPlayOnStart and is reset to -1 once evaluated.
     */
    private int autoPlayTrack = -1;

    /**
     * Station index used for the fallback share text; onCreate fills it from StationNames while it
     * is still -1.
     */
    int sourceId = -1;
    /**
     * Hold a ringtone request across the asynchronous permission and settings flows, -1 meaning
     * nothing pending; pendingRingtoneType stores the list position passed in, not the ringtone
     * type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists so onSaveInstanceState
     * can persist it and the Stopped handling can compare it with the no_track string.
     */
    private String statusText;

    /**
     * Set from the binders in playlistConnection and cacheConnection; null until bound, and
     * audioService is cleared again in onDestroy, so callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop; cacheBound mirrors the cache service connection.
     */
    private CacheUpdateTask cacheUpdateTask;
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheSession;

    /**
     * The playlist shown in the list; replaced by the manager's playlist when a load or expansion
     * finishes, or by the service's own instance when the service already holds the same list.
     */
    private Playlist playlist;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Blinks the current time while paused: the receiver and onServiceConnected start it on
     * Paused, and the Playing, Stopped and Preparing states and onStop stop it and force the view
     * visible so the time is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view may not have been looked up yet when a tick fires, so the toggle waits
            // until setTimeText has cached it.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * showingTrackInfo is true while the info dialog is up; trackInfoView is the dialog's inflated
     * layout and trackInfoScrollY its description scroll offset, carried across recreation through
     * the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Text sections of the info dialog, filled by setTrackInfo, saved in onSaveInstanceState and
     * bound to views in onPrepareDialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * gettingTrackInfoItem is the item whose info lookup is running and is saved in the bundle;
     * trackInfoLoader is the running task, kept so cancelling the progress dialog or onDestroy can
     * stop it.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * A stream uri equal to this value makes onPrepareDialog skip the network lookup and show
     * empty info; it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Lowercases the literal before appending, so the result is radio_event.
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Turns AudioService broadcasts into control updates; it is registered in onStart and
     * unregistered in onStop, so broadcasts sent while the screen is stopped are not seen, and
     * onStart's syncPlayerUi catches up instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts arriving while the service plays a playlist other than this screen's are
            // dropped, so playback started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or names no PlaybackState
                // constant, so the sender must put one of the constant names there.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Playing refreshes title and time, which also schedules progressTicker,
                    // before showing the pause button.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped rewinds the seek bar and time; the title is blanked unless it
                    // already reads no_track, so that message stays visible.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing already shows the pause button while the track gets ready, and
                    // resets seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Redraws the rows after a state change so row views that reflect playback state
                // are rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                // Moves the seek bar when one is cached and updates the time text from the same
                // SEEK_POSITION extra either way.
                if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int current = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(current);
                        setTimeText(TimeFormatter.format(current));
                    }
                    else
                    {
                        int current = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(current));
                    }
                }
                else
                {
                    if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes the no_track message; a real text arriving while
                        // the service is stopped is blanked unless the title already shows
                        // no_track, matching the Stopped handling above.
                        if (text == null || text.length() == 0)
                        {
                            text = getString(R.string.no_track);
                        }
                        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                        setTrackTitle(text);
                    }
                    else
                    {
                        // TRACK_CHANGED is registered in onStart but takes no action here; an
                        // ERROR with a message replaces the track title.
                        if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action) && "com.fenvetor.alabama.broadcast.ERROR".equals(action))
                        {
                            String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                            if (message != null)
                            {
                                setTrackTitle(message);
                            }
                        }
                    }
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
                "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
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
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before playlist is replaced so it compares the service with the old
                // list; a service with no playlist also counts as same, which lets it adopt the
                // new one below.
                boolean samePlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    samePlaylist = true;
                }

                // Repeat mode resets to OFF, while shuffle is read from the old playlist or the
                // service before the swap so the user's choice carries over.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                // Static slot shared with Radio132244_PlaylistManager; the receiver reads the
                // manager's result from it.
                Playlist newPlaylist = Radio132244_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The service sync runs first so the new list inherits the playing track's
                    // index, then the list is redrawn and the result saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // samePlaylist can be true only when audioService was non-null, so this call
                    // does not see a null service.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // Restarts the blinking time when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else
            {
                // Nothing usable to load, so the list is rebuilt from the resource arrays through
                // expansion.
                if ("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    expandPlaylist();
                }
                else
                {
                    // Same swap as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                    // passed SAVE_AFTER_EXPANDING to the manager; the spinner is hidden even when
                    // no playlist came back.
                    if ("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        boolean samePlaylist = false;

                        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                        {
                            samePlaylist = true;
                        }

                        Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                        Playlist newPlaylist = Radio132244_PlaylistManager.getCurrentPlaylist();

                        if (newPlaylist != null)
                        {
                            playlist = newPlaylist;
                            playlist.repeatMode = oldRepeat;
                            playlist.shuffleMode = oldShuffle;
                            syncServicePlaylist(playlist);
                            refreshList();

                            if (samePlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshAction();
                    }
                    else
                    {
                        // PLAYLIST_SAVED needs no reaction; an ERROR carries the failing step as a
                        // PlaylistStatus name in the STATUS extra.
                        if (!"com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");

                            if (status != null)
                            {
                                // valueOf throws if the status string names no PlaylistStatus
                                // constant.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                                switch (playlistStatus)
                                {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    // Of the three failures, only expansion collapses the refresh
                                    // action; load and save failures change nothing on screen.
                                    case ERROR_EXPANDING:
                                        hideRefreshAction();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, opened by name; it is separate from
     * the activity's own getPreferences file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records the text before touching the view, so it survives in statusText even when the title
     * view is not in the layout.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is playing this screen's list, so playback of another screen's list leaves the play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the mode to both the screen's playlist and the service's playlist, which may be
     * separate objects, then persists it with a synchronous commit and shows the message when
     * there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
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
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Mirrors setPlaylistMode for repeat, but reaches the service through setRepeatMode instead of
     * its playlist field; menu callers pass null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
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
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * False when unbound or without a playlist; otherwise isSamePlaylist decides whether the
     * service's list is this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A null value is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the bound cache service for the full path of a cached file name and checks that the
     * file exists; without the service or a non-empty name it returns false.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if the theme attribute is missing,
     * the previous icon color is kept. The text color is then tinted through the same theme, and
     * the control views below are tinted with the icon color.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarIconColor = color;
            }
        }
        else
        {
            toolbarIconColor = color;
        }

        toolbarTextColor = toolbarIconColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), toolbarIconColor);
        }

        // SRC_IN replaces the icon's own colors with the chosen color while keeping its shape.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarIconColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(toolbarIconColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Marks the track current, hands this playlist to the service and sends a play intent with the
     * index; without an adapter item or a bound service only the playlist's index changes.
     */
    private void playTrack(int selectedTrack)
    {
        if (playlist != null) playlist.setCurrentIndex(selectedTrack);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem)adapter.getItem(selectedTrack);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", selectedTrack);
            startService(intent);
            // Dropping the cached title view makes the next syncPlayerUi write the title again,
            // since it sets the now-playing text only when trackTitleView is null.
            trackTitleView = null;
            // Binding with the play intent leads to onServiceConnected, which syncs the UI; when
            // already bound the sync happens right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to their display names for error messages; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int nameRes;

        switch (type)
        {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (getString(nameRes));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream, and refuses a ringtone on a device without phone; only
     * then does SetRingtoneService get the item, its folder and the type. Each failed check shows
     * a long toast.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);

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
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before anything asynchronous so a permission result can resume it.
     * Without storage permission it shows the rationale dialog or asks directly and returns; with
     * it, request codes 1, 2 and 3 become ringtone types 1, 2 and 4, so request 3 for position 5
     * calls setRingtoneFromItem(5, 4).
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which is the code stored
                                // when the dialog opened.
                                ActivityCompat.requestPermissions(Radio132244.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Negative button: the pending request is dropped so a later result
                            // cannot act on it.
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system dialog is shown directly;
            // onRequestPermissionsResult continues with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode)
        {
            case 1:
                setRingtoneFromItem(position, 1);
                break;
            case 2:
                setRingtoneFromItem(position, 2);
                break;
            case 3:
                setRingtoneFromItem(position, 4);
                break;
            default:
                break;
        }
        // Cleared after the direct path too, so a stale request cannot be replayed by
        // onActivityResult.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the pending request and offers the system screen that grants write-settings access;
     * onActivityResult with code 50 retries the request when access was granted.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page of this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before API 23 write-settings access is granted at install, so only API 23 and later need the
     * runtime check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Hands the newly loaded playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing to hand over while unbound.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over as it is.
            if (current != null)
            {
                Playlist.checkState();
                // A current playlist that is another object than the new one, and is not the same
                // list as the new one, belongs to another screen. In that case the service is left
                // untouched.
                if (current != newPlaylist)
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the old index when the old list's item there matches what the service
                    // is playing; otherwise the playing item is searched in the new list, first as
                    // an item and then by uri. For example, if the old list has no current index,
                    // a uri match at index 4 makes 4 the new current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new object takes over the service's playback state so it reports the same
                // state as the list it replaces.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, held this same object, or held an equal list;
            // a list of another screen returned early above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text from an item. With a title, artist, album and year go in parentheses:
     * title Song, artist A and year 1999 give Song (A, 1999), and album B with year 1999 gives
     * Song (B, 1999). A remote item gets its uri appended after a space; without a title the uri
     * alone is used. The text is then wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear) details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shuffle mode precedence: the screen's playlist, then the bound service, then SEQUENTIAL; a
     * playlist whose mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on the first call with this activity as both listeners and this screen's
     * row layout; later calls only swap the playlist in. It then scrolls to the row saved by
     * savePlaylistState and, once a service is bound, handles pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132244));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay waits for a bound service; while it is unbound, the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped service always
                // starts the track, a paused one only when paused on another screen's list, and a
                // playing one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                {
                    // With no autoplay pending there is nothing left to do.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets progressPending so
     * onCreateOptionsMenu expands it once the item is found.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh action and clears any pending request, so a later menu creation does
     * not restart the spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * When a stopped screen returns, an expandable playlist is refreshed from the manager's saved
     * status: EXPANDED expands again, and SAVED loads the file with a maximum age of 24 × 60 × 60
     * × 1000 = 86,400,000 ms, one day; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus currentStatus = Radio132244_PlaylistManager.readStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (currentStatus == PlaylistStatus.SAVED)
                {
                    loadPlaylist(24L * 60L * 60L * 1000L);
                }
            }
        }
    }

    /**
     * Binds the service unless a bind is in place or pending, registers the three receivers, then
     * syncs the controls with whatever the service is doing now.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioServiceIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132244.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Does nothing unless the service is bound and playing this list. An active service updates
     * the title only when the cached title view was dropped, shows the position, or 0:00 for -1,
     * and starts progressTicker a second later while playing; an inactive one shows 0:00. The
     * buttons follow isPlaying either way.
     */
    private void syncPlayerUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
        {
            return;
        }
        if (audioService.isActive())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    // Posting on the time view starts the once-a-second updates; progressTicker
                    // keeps reposting itself while playback continues.
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases what onStart acquired: the cache task, the service binding and the three receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio132244_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound)
        {
            unbindService(playlistConnection);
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

        // Stops blinking with the time left visible, so the screen does not come back with the
        // time hidden.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Forces fresh view lookups after restart and collapses the refresh spinner;
        // progressPending is cleared with it, so it is not replayed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops a running info lookup before the activity goes, and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager service to load the saved playlist json with the given maximum age in
     * milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED for
     * the outcome.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132244.PlaylistManager.action.LOAD", null, this, Radio132244_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132244_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The intent is built on the application context rather than the activity.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132244.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio132244_PlaylistManager.class);
        // Builds a playlist shell with this screen's path, current shuffle mode, repeat OFF and
        // the class name as id, and publishes it through the manager's static slot before the
        // service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132244/radio_playlist_516169_504518_132244";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio132244_PlaylistManager.setCurrentPlaylist(expander.build());
        // Passes resource ids of the track arrays rather than their contents, and asks the manager
        // to save to the same json file name used by loadPlaylist and savePlaylist.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132244_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132244_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132244_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132244_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132244_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is collapsed when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // in onStop.
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) return;

        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION, as when no row is fully visible, is stored as 0.
        if (topPosition == RecyclerView.NO_POSITION)
        {
            topPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", topPosition);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Publishes this playlist in the manager's static slot before starting the SAVE action, so the
     * manager works on the current list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132244.PlaylistManager.action.SAVE", null, this, Radio132244_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132244_playlist.json");
        Radio132244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout; onCreate fills its music_controls stub with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio132244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without a
     * phone radio, returns false.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A background of -1 leaves the controls bar color unchanged; the text color goes to
     * applyToolbarColor either way, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up views and chooses how the playlist is built before onStart binds the service, which
     * is why localBroadcastManager must be assigned here first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132244_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1)
        {
            sourceId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // The track-info dialog counts as pending when it was showing or a lookup was still
        // running when the state was saved.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored flags feed onCreateOptionsMenu, so a spinner or refresh item from before
            // recreation reappears.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The AutoPlayTrack extra applies only to the first creation; after recreation the
            // intent is the same, so reading it again would restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // A launch from the notification returns to running playback, so it must not start track
        // 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is built or requested now; when it is loading or
        // expanding, its broadcast will deliver the playlist later.
        if (!Radio132244_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132244_track_types, R.array.Radio132244_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Loads with a maximum age of 86,400,000 ms, one day, unless the info dialog is
                // showing or pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same path, source and id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132244/radio_playlist_516169_504518_132244";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio132244_track_files,
                        R.array.Radio132244_track_titles,
                        R.array.Radio132244_track_descriptions,
                        R.array.Radio132244_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // the bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132244_track_types, R.array.Radio132244_track_files);
            }
            if (Radio132244_PlaylistManager.isLoadingOrExpanding(this))
            {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read once, at creation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            screenRotation = defaultDisplay.getRotation();
        }
        // Starts from the theme color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Writes the keys onCreate reads back; the dialog scroll is captured from the live view only
     * while the info dialog is showing, otherwise trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores scroll position and playback snapshot on each pause, so refreshList can restore the
     * row when the screen returns.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettings. When access was granted and
     * a request is pending, the request resumes with the storage permission check; when refused,
     * it is dropped. super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone types 1, 2 and 4
     * for the stored position; a denied or empty result does nothing. Pending values are cleared
     * after any result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Dispatches control taps by view id; prev and next fall back to moving the local index when
     * the service is playing another list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts from its current index, or 0
                // without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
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
                // With the service on this list the service skips; otherwise only the playlist's
                // index moves and the rows are redrawn, without starting playback.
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
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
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
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // null included, switches to SEQUENTIAL.
                if (id == R.id.indicator_shuffle)
                {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else
                {
                    if (id == R.id.indicator_repeat)
                    {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
                        // playlist or mode counts as OFF.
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
            }
        }
    }

    /**
     * Builds the long-press menu for a row: every entry uses the row position as item id and an
     * action code as group id, 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4 share,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item the header falls back to a generic title and no track info entry
                // is added; the other entries still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position back from the item id and the action from the group id; an item id of
     * -1 is not a row entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    gettingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone entries first need write-settings access, which requestWriteSettings
            // obtains through the settings screen; setRingtoneWithPermission then checks storage
            // permission.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings()) setRingtoneWithPermission(1, itemId);
                    else requestWriteSettings(1, itemId);
                }
                return true;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings()) setRingtoneWithPermission(2, itemId);
                    else requestWriteSettings(2, itemId);
                }
                return true;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings()) setRingtoneWithPermission(3, itemId);
                    else requestWriteSettings(3, itemId);
                }
                return true;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = getShareText(selected);
                            // Falls back to the station name when the share text is empty.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    }
                }
                return true;
            // Download-then-play: builds a PendingIntent that starts playback of this track in
            // AudioService, carrying the playlist id, the manager's action prefix, the title and a
            // second PendingIntent that reloads the playlist json, and gives it to the cache
            // service to fire after the download.
            case 11:
            {
                if (playlist == null)
                {
                    return true;
                }
                AudioItem selected = playlist.getItem(itemId);
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream())
                {
                    return true;
                }
                // Separate request codes from IdGenerator keep the two PendingIntents distinct,
                // since PendingIntents with the same request code and equal intents are treated as
                // one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = selected.title;
                Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                    playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132244_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                }
                Intent loadIntent = Radio132244_PlaylistManager.createLoadIntent(this, "Radio132244_playlist.json");
                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(selected.uri, false, true, service);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                }
                break;
            }
            // Queues a download without playing, directly or through a DOWNLOAD intent with
            // AUTOPLAY false; both paths return true.
            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling a download needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            // Both codes start playback of the row and then break to the shared return true below.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause and stop act only when the row is the current item of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the saved playback progress of the row to 0, stopping playback first when it
            // is the current item, then redraws the rows.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        removed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        removed = true;
                    }
                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file of the row, directly or through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the radio menu, pins share to the toolbar or removes it, and keeps the refresh item
     * only when a playlist refresh is possible; a spinner requested earlier is started once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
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
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Creates the two managed dialogs: 2 shows the track info and keeps its inflated view in
     * trackInfoView for onPrepareDialog and state saving, 3 is the progress dialog shown during
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog so a
                // later lookup creates a fresh one; without a running loader nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    /**
     * Fills the info fields from the item and optional ShoutcastInfo. With info, the title becomes
     * the item title, two line separators and the song title, so Station and Song give Station, a
     * blank line, then Song; the ShoutcastInfo block lists online status, listeners, peak, max and
     * bitrate, one per line. Artist, album and year are cleared so their sections hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // empty() is compared by reference, so the shared empty instance counts as no info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + sep + sep + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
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
     * The steps around filling the track info fields that Radio132244$16 and $17 take, as
     * showTrackInfo does for a stream. The item looked up is no longer saved as
     * "GettingTrackInfo", so a recreated screen does not start the lookup again.
     */
    void removeTrackInfoFromBundle()
    {
        gettingTrackInfoItem = null;
    }

    /**
     * The task has delivered its result, so a cancel finds no loader to cancel.
     */
    void removeResultReceiver()
    {
        trackInfoLoader = null;
    }

    /**
     * The new info is saved from the top: the dialog starts scrolled to its beginning.
     */
    void saveTrackInfoToBundle()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Loader state is cleared at once so a cancel finds nothing to stop; the dialog swap is posted
     * to the handler so it runs on the main thread whatever thread delivers the result, closing
     * the progress dialog and opening the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoLoader = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs each time a managed dialog is shown: for 2 it binds the saved info to the views, for 3
     * it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    int visibility;

                    // An empty title shows the track_has_no_title text instead.
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows heading, divider and text together, or hides all three
                    // with GONE so no empty space remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            visibility = View.VISIBLE;
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionDivider != null)
                        {
                            visibility = View.VISIBLE;
                            descriptionDivider.setVisibility(visibility);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            visibility = View.VISIBLE;
                            descriptionView.setVisibility(visibility);
                            // Posting defers the scroll until the view has had a layout pass with
                            // the new text, so the saved offset can apply.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView scroller = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            visibility = View.GONE;
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionDivider != null)
                        {
                            visibility = View.GONE;
                            descriptionDivider.setVisibility(visibility);
                        }
                        if (descriptionView != null)
                        {
                            visibility = View.GONE;
                            descriptionView.setVisibility(visibility);
                        }
                    }
                }
            }
        }
        else
        {
            if (id == 3)
            {
                // The progress dialog starts the lookup for the stored item; without one it is
                // closed again.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in
                    // which case empty info is shown right away.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            Radio132244$15 callback = new Radio132244$15(this, item);
                            StreamInfoTask loader = new StreamInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        // Non-stream items read assets through a file descriptor and other uris
                        // through UrlInfoTask, both reporting to the same callback.
                        final Radio132244$16 callback = new Radio132244$16(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            trackInfoLoader = loader;
                            try
                            {
                                String fileUri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;

                                // Assets live under the playlist folder when one is set: folder
                                // music and uri a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileUri = folder + "/" + fileUri;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fileUri);
                                loader.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the progress dialog is removed on a later turn of the main loop
                                // rather than inside this prepare call.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask loader = new UrlInfoTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item to look up, so the progress dialog is closed on a later turn of the
                    // main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
     * starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles toolbar items; items left unhandled fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // No lookup is done; the item always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll first so the refreshed list returns to the same row, then
                // re-expands from the resource arrays.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat items are passed to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // With an active service, share text is the now-playing text in the listening_to
            // string plus the uri of a remote item; otherwise the playlist's current item is used;
            // with neither, the station name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : text;
                Intent theIntent = new Intent(Intent.ACTION_SEND);
                theIntent.setType("text/plain");
                theIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(theIntent);
                handled = true;
                break;
            }

            // The shuffle items apply the mode but report unhandled, so super also receives them.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Connection used by both the onStart bind and playTrack's bind.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service; get may return null, so later steps
            // check audioService.
            ServiceBinder binder2 = (ServiceBinder)binder;
            audioService = (AudioService)binder2.serviceReference.get();
            serviceBound = true;
            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service already holding a non-empty copy of this list keeps its instance,
                // which the screen adopts so both share one index and state; an empty or missing
                // service list gets this screen's playlist. A non-empty list of another screen is
                // left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay runs with the same rule as refreshList: start when stopped, or
                // when paused on another list; the flags are cleared afterwards.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else
                {
                    if (autoPlayOnStart)
                    {
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it stores the service and passes it the two
     * cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132244_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Updates seek bar and time from the service position once a second and reposts itself while
     * the service is playing, so it stops by itself after pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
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
                    if (audioService.isPlaying()) seekBar.postDelayed(progressTicker, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    // Reposted on the time view when no seek bar is cached.
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records for this playlist with files on disk and with what
     * the service is playing, off the main thread, and reports whether anything changed. owner
     * must be assigned before execute, since no constructor sets it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio132244 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean modified = false;

            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Read once per run; with storage unavailable each cached record counts as missing
                // its file.
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // so isSameAs matches no track here.
                    AudioItem current = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int tracksCount = owner.playlist.size();

                    // isCancelled is checked each step so onStop's cancel ends the loop early.
                    for (int track = 0; track < tracksCount && !isCancelled(); track++)
                    {
                        AudioItem trackItem = owner.playlist.getItem(track);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean currentTrack = trackItem.isSameAs(current);

                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // A record marked cached whose file is gone loses the flag; a
                                // DOWNLOADED record not yet flagged gets the flag if its file
                                // exists, or falls back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // With auto download on, QUEUED tracks are queued again when
                                // downloadable and not live; a PLAYING or STREAMING status left on
                                // a track that is not the service's current track of this list
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !currentTrack))
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a service neither playing nor paused leaves its status as
                            // it is.
                            if (playingThisPlaylist && currentTrack)
                            {
                                CacheItem.CacheState state;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, state);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the cached flags are reconciled; playback
                    // statuses stay as recorded.
                    int tracksCount = owner.playlist.size();

                    for (int track = 0; track < tracksCount && !isCancelled(); track++)
                    {
                        AudioItem trackItem = owner.playlist.getItem(track);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;

                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setCachedFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
            // Boxed result read by onPostExecute.
            return (new Boolean(modified));
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the run was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean booleanResult = (Boolean)result;

            if (!isCancelled() && booleanResult && owner.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
