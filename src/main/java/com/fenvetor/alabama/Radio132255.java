/*
 * Shows one station's playlist in a list and lets the user play, pause, stop and step through it
 * by sending intents to a bound AudioService. It can also open a dialog of track details for any
 * row. On create, the playlist is either built at once from resource arrays or requested from
 * Radio132255_PlaylistManager. The manager's broadcasts later deliver it through the static
 * getCurrentPlaylist, and saving passes it the other way through setCurrentPlaylist before the
 * intent goes out. The service connection, the two local broadcast receivers and the click
 * handlers all share the playlist and audioService fields. Each change to either field ends by
 * syncing the service, refreshing the adapter or redrawing the controls. Track info runs in a
 * fixed order: the context menu stores pendingTrackItem and shows the progress dialog,
 * onPrepareDialog starts a task, and showTrackInfo fills the trackInfo fields and shows the info
 * dialog.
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
import android.os.Bundle;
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

/**
 * The station screen of 132255: its playlist from its own arrays, loaded, expanded and saved by
 * Radio132255_PlaylistManager, played through AudioService, and its track info fetched with its
 * own helpers Radio132255$15..$18.
 */
public class Radio132255 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Carries the playlist position in every play intent sent to the audio service.
     */
    private static final String EXTRA_TRACK_INDEX =
        "com.fenvetor.alabama.extra.TRACK_INDEX";

    /**
     * The same file name is used for load, save and expansion.
     */
    private static final String PLAYLIST_FILENAME = "Radio132255_playlist.json";

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. The info dialog is
     * created once and afterwards only refilled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * This dialog is taken down with removeDialog when a lookup finishes, fails or is cancelled,
     * rather than just dismissed.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shown in the time view whenever no position is known: while preparing, after a stop, while
     * the service is inactive, or when getPosition returns -1.
     */
    private static final String TIME_ZERO_SECONDS = "0:00";

    /**
     * Static, so shared by all instances; it is used only to ask whether the parent screen is
     * reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is read in onSaveInstanceState
     * while the dialog is showing and reapplied after the description is set, so a recreated
     * dialog opens where the reader left off.
     */
    int trackInfoScrollY;

    /**
     * The info dialog's text fields are filled by showTrackInfo and saved and restored with the
     * instance state, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;

    /**
     * showTrackInfo sets this field, the artist and the year to empty strings, so showSection
     * hides those three sections.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Holds the multi-line stream status built from ShoutcastInfo, or an empty string when there
     * is no stream info, which hides its section.
     */
    String trackInfoShoutcast;

    /**
     * Copied from the item. When it is non-empty it is also what makes refreshTrackInfo reapply
     * the scroll offset.
     */
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set by the context menu choice and cleared once
     * the lookup ends or is cancelled. It is saved as a Parcelable so that onCreate can tell a
     * lookup was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. It is null whenever no lookup is active.
     */
    TrackInfoTask pendingLoadTask;

    /**
     * The last text passed to setTrackTitle. The Stopped branch compares it with the no-track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Compared with a live item's uri before a Shoutcast query starts, and saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Set on connect and cleared in onDestroy. Every use checks it for null because clicks and
     * broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioServiceBound;

    /**
     * Non-null exactly while registered: onStart registers only when this is null, and onStop
     * nulls it after unregistering.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True when the track arrays need the playlist manager; only then are load and save requests
     * sent. It is kept in saved state because onCreate skips recomputing it after a restore while
     * the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * Its adapter is created lazily by refreshList, so every getAdapter call here handles null.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. It stays null until that dialog
     * is first created, which refreshTrackInfo and onSaveInstanceState both check.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled. It is saved so that
     * onCreate treats a recreated screen as restoring track info when it picks the playlist's
     * maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. It may be replaced by the service's instance on connect or by
     * the manager's playlist on load, so methods read the field each time instead of keeping a
     * copy.
     */
    private Playlist playlist;

    /**
     * Non-null exactly while registered, following the same start and stop pairing as
     * audioReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily by setTrackTitle and reset to null in onStop, so the next call looks it up
     * again.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setTimeText on first use.
     */
    private TextView timeCurrentView;

    /**
     * updatePlayPauseButtons keeps exactly one of play and pause visible at a time.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Obtained first thing in onCreate. Both receivers are registered and unregistered through it,
     * so they only receive in-process broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from bindService until onStop unbinds; keeps onStart from binding twice.
     */
    private boolean audioServiceBinding = false;

    /**
     * Created with the activity, so posted work runs on the main thread, including posts from task
     * callbacks.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * On connect, if the service already holds a non-empty playlist that matches this one, the
     * service's copy wins. If the service holds no playlist or an empty one, this screen's
     * playlist is handed to it. A non-empty but unrelated service playlist is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
            IBinder service) {

            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            audioServiceBound = true;

            // Runs before the playlist exchange below. refreshPlaybackUi does nothing unless the
            // two playlists already match.
            refreshPlaybackUi();

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0)) {
                    // When the service already has this playlist, the service's instance replaces
                    // the local one and the adapter shows the service's copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one takes this screen's, so later
                    // play commands refer to the list the rows show.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Clears the pending lookup, so a restart does not launch it again.
     */
    private void resetTrackInfo() {
        // Both are cleared together, so onSaveInstanceState stops writing the GettingTrackInfo
        // entry.
        pendingLoadTask = null;
        pendingTrackItem = null;
    }

    /**
     * New information always opens scrolled to the top.
     */
    private void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Each section of the track info dialog is shown only when its text is non-empty, and hidden
     * otherwise, so a reused dialog shows no leftovers.
     */
    private void refreshTrackInfo() {
        // Returns early when the dialog has never been created or has already been closed;
        // trackInfoView is only set in onCreateDialog.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }

        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // A null or empty title falls back to the no-title string instead of leaving the line
            // blank.
            titleText.setText((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0) ? trackInfoTitle
                : getString(R.string.track_has_no_title));
        }

        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            trackInfoShoutcast);
        // The saved scroll offset is reapplied only when the description section is shown.
        if (showSection(R.id.description_heading, R.id.description_line,
            R.id.description_text, trackInfoDescription)) {
            final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll offset is applied after the new text has been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * Shows or hides a heading, a line and a text view together for one field. Text counts as
     * present only when it is non-null and non-empty. For example, "" makes all three views GONE
     * and returns false. Text is written only when shown, so a hidden view keeps whatever it held
     * before.
     */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        boolean shown = (text != null) && (text.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        if (textView != null) {
            if (shown) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * May be called from a task callback on another thread, so all view and dialog work is posted
     * to the handler. The task and pending item are cleared first.
     */
    private void showTrackInfo(final AudioItem item,
        final ShoutcastInfo shoutcastInfo) {
        // Cleared before posting, so a state save that runs before the post no longer records a
        // pending lookup.
        pendingLoadTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed first, so the next lookup gets a newly
                    // created one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Reference comparison: ShoutcastInfo.empty() itself means no stream info.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        // The five parts are joined with the platform line separator: online or
                        // offline status, current with unique listeners, peak, maximum and
                        // bitrate. Any non-zero status counts as online.
                        String newline = System.getProperty("line.separator");
                        String status =
                            getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
                        String listeners =
                            getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners);
                        String peakListeners =
                            getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        String maxListeners =
                            getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        String bitrate =
                            getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                        shoutcast =
                                status + newline + listeners + newline +
                                        peakListeners + newline +
                                        maxListeners + newline + bitrate;

                        // The stream's current song goes under the item title, after a blank line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + newline + newline +
                                            shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whether or not stream info is
                    // present.
                    trackInfoDescription = item.description;
                    // New content starts at the top; refreshTrackInfo applies this offset when
                    // onPrepareDialog fills the dialog.
                    trackInfoScrollY = 0;

                    // Set before showDialog so that refreshTrackInfo, called from onPrepareDialog,
                    // does not return early.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Static package-level forwarder that calls the private showTrackInfo on the given instance,
     * making it reachable from other classes in the package.
     */
    static void access$3100(Radio132255 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Forwards to the private resetTrackInfo on the given instance.
     */
    static void access$5200(Radio132255 radio) {
        radio.resetTrackInfo();
    }

    /**
     * Forwards to the private refreshTrackInfo on the given instance.
     */
    static void access$5000(Radio132255 radio) {
        radio.refreshTrackInfo();
    }

    /**
     * Forwards to the private prepareTrackInfo on the given instance.
     */
    static void access$5400(Radio132255 radio) {
        radio.prepareTrackInfo();
    }

    /**
     * Asks the manager service to read PLAYLIST_FILENAME, passing maxAgeMilliseconds through
     * unchanged; onCreate chooses between 24 hours and 0. The answer is handled in
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads on to refreshPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132255.PlaylistManager.action.LOAD",
                null, this, Radio132255_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILENAME. The skeleton playlist is passed through the manager's static setter
     * before the intent goes out.
     */
    private void refreshPlaylist() {
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132255_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        // This uses the same path, modes and id as the direct build in onCreate, but adds no
        // tracks; the manager receives the array resource ids instead.
        expander.path = "Radio132255/radio_playlist_516169_504518_132255";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the id in both build paths.
        expander.id = getClass().getName();

        Radio132255_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio132255_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio132255_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio132255_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio132255_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The manager is asked to write the expanded result to the same file that
        // loadPlaylistFromFile reads.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
    }

    /**
     * The playlist is set on the manager before the intent is sent, because the service reads it
     * from there when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132255.PlaylistManager.action.SAVE",
                null, this, Radio132255_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Radio132255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On first use it creates the adapter, passing this activity for the first three arguments
     * since it implements both listener interfaces. Later calls only swap the playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio132255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the
    // service's current track selected when the playlists match.
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When both are the same instance, the index work is skipped and only the state
                // copy and the set below run.
                if (servicePlaylist != newPlaylist) {
                    // A service playing some unrelated playlist is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first as an item and then by uri. For example, index -1 with a current item
                    // whose uri is third in the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied whenever the service holds any playlist, including when it
                // is the same instance.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service holds no playlist, so an empty service takes the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the track at position through the audio service. Nothing happens when the adapter
     * has no item there or the service is not connected yet.
     */
    private void playTrack(int position) {
        // The local index is set before the service check, so a tap while disconnected still moves
        // the current index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index sent is the same position just set as the playlist's current index.
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            refreshPlaybackUi();
        }
    }

    /**
     * The text is remembered even when the view cannot be found, so the Stopped branch can still
     * compare against it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * canPause true shows only the pause button and false shows only play. For example,
     * isPlaying() true hides play.
     */
    private void updatePlayPauseButtons(boolean canPause) {
        if (playButton != null) {
            playButton.setVisibility(canPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(canPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds a playlist that matches this one, whatever its state.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Leaves the views as they are unless the service is bound and holds this playlist. When the
     * service is active, the title and formatted position are shown; otherwise only the time is
     * reset to 0:00. The buttons follow isPlaying in both cases.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.isActive()) {
                setTrackTitle(audioService.getNowPlayingText());
                int milliseconds = audioService.getPosition();
                setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds)
                    : TIME_ZERO_SECONDS);
            } else {
                setTimeText(TIME_ZERO_SECONDS);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Group 6 is track info; the item id carries the list position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions add nothing to the menu, and a null item gets only the generic header,
        // so track info can be chosen only for a real item.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // The ids are compared with an if chain instead of a switch.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this screen's playlist to the service and resumes
                // at the local current index or 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
                // The player type also travels in this intent, which playTrack does not add.
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it currently holds.
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist it moves the track. Otherwise only the local
            // index moves and the rows are redrawn, with no playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                // Moves only the local index; notifyDataSetChanged redraws every row so they
                // reflect the new position.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Reached only while no playlist exists, for example while the manager is still
            // loading one.
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Group 6 opens the progress dialog, and onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id holds the list position set in onCreateItemContextMenu, and -1 is rejected.
        if ((itemId != -1) && (item.getGroupId() == 6)) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // Group 6 is consumed even when no item was found, so it never reaches the superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers both receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132255_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated controls keep their own id. If inflation yields nothing, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated; any button that is missing is skipped.
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        for (int buttonId : buttons) {
            View button = findViewById(buttonId);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        playButton = (ImageButton)findViewById(R.id.play);
        pauseButton = (ImageButton)findViewById(R.id.pause);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Track info state is restored before the playlist step, because the maximum age chosen
        // below depends on showingTrackInfo and on whether a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as restoring track info.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already working, its broadcast delivers the playlist.
        if (!Radio132255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio132255_track_types, R.array.Radio132255_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours. While track info is shown or being restored, 0 is
                // passed instead.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo
                    ? 86400000L : 0L);
            } else {
                // Without expansion the playlist is built and shown synchronously. No manager
                // request is sent, and since playlistExpandable is false, onStop never saves it.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Radio132255/radio_playlist_516169_504518_132255";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio132255_track_files,
                    R.array.Radio132255_track_titles,
                    R.array.Radio132255_track_descriptions,
                    R.array.Radio132255_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio132255_track_types, R.array.Radio132255_track_files);
        }

        setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Closing the track info dialog by button or by cancel clears showingTrackInfo, so a later
     * restore does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated only when the dialog is created. Later showings reuse this view and are
                // refilled by refreshTrackInfo.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Only a running task is cancelled and the dialog removed.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The task is cancelled so its callback does not post dialogs to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        pendingTrackItem = null;
        // After this, the null checks elsewhere skip every service call.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The track info dialog is filled from the fields; the progress dialog starts the lookup that
     * fits the item, with this screen's own helpers as listener and callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a Shoutcast query unless their uri equals lastBadHtml; in that
                // case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if ((item.uri != null) && !item.uri.equals(lastBadHtml)) {
                        StreamInfoTask streamTask =
                            new StreamInfoTask(new Radio132255$15(this, item));
                        pendingLoadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Radio132255$16(this, item));
                    pendingLoadTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets are opened relative to the playlist's folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3" directly.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder)
                            ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If openFd throws, the lookup is abandoned: both pending fields are
                        // cleared and Radio132255$17 is posted with the item.
                        pendingLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio132255$17(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are looked up by uri, using the
                // same callback class as assets.
                UrlInfoTask urlTask = new UrlInfoTask(new Radio132255$16(this, item));
                pendingLoadTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item, as after a restore that lost it, the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Radio132255$18(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved; onCreate reads a missing entry as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read live only while the dialog is showing; otherwise the stored value is
        // saved unchanged.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            }
        }

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    /**
     * Binding is guarded by both flags so a bind still in progress is not repeated. Receivers are
     * registered once per start, since onStop unregisters them and clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Sets audioServiceBinding before bindService, which starts the service if needed because
        // of BIND_AUTO_CREATE.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent =
                new Intent("com.fenvetor.alabama.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws from the service's current state, since broadcasts sent while stopped were
        // missed. Before the bind completes this does nothing.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is busy. The service is unbound and receivers
     * dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio132255_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinds only when connected; both flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loaded and expanded playlists are synced to the service and shown. Only a loaded one is
     * saved again right away; a missing or too old file leads to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded =
                "com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (loaded ||
                "com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The attach decision is taken before the playlist field is replaced. An empty
                // service (null playlist) always accepts the new one.
                boolean attachToService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                Playlist newPlaylist = Radio132255_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen and the service unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat and shuffle are forced back to this screen's fixed modes, overriding
                    // whatever the delivered playlist held.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    syncWithService(playlist);
                    refreshList();
                    if (loaded) {
                        savePlaylist();
                    }
                    // attachToService was computed against the old playlist, so a service that
                    // held the previous version of this list receives the new instance.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                }
                return;
            }

            if ("com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // A missing or unusable file starts a full expansion, whose PLAYLIST_EXPANDED
                // broadcast is handled by the branch above.
                refreshPlaylist();
            }
        }
    }

    /**
     * Broadcasts about a playlist other than this screen's are ignored. Each state change also
     * redraws the rows, so row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                // The extra must name one of PlaybackState's constants, since valueOf maps the
                // name back to the enum.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, pause is shown and the time resets before any position
                        // arrives.
                        updatePlayPauseButtons(true);
                        setTimeText(TIME_ZERO_SECONDS);
                        break;
                    case Stopped:
                        setTimeText(TIME_ZERO_SECONDS);
                        updatePlayPauseButtons(false);
                        // The title is blanked on stop unless it already shows the "no track"
                        // placeholder.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reuses refreshPlaybackUi, which sets the title, time and buttons
                        // together.
                        refreshPlaybackUi();
                        break;
                    case Paused:
                        // Paused leaves the title and time as they are and only swaps the buttons.
                        updatePlayPauseButtons(false);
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
                int position =
                    intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced by the no-track string, which the Stopped
                // branch then leaves in place.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
