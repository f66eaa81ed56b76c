/*
 * An Android screen that lists radio tracks in a RecyclerView and controls playback through a
 * bound AudioService, keeping its buttons, title, time and list icons in step with the service
 * through local broadcasts. The playlist is either built at once from resource arrays or loaded or
 * expanded by Radio132233_PlaylistManager, which reports back to PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop undoes both and saves the list. The
 * fields playlist and audioService are shared by every handler; when both refer to the same list,
 * the activity adopts the service's instance. Context-menu actions lead into ringtone setting,
 * sharing, caching and a track-info dialog that background tasks fill through callbacks posted to
 * handler.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the play, pause and stop buttons, and for PlaylistAdapter
 * row taps and row context menus, so adapter rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio132233 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * from this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Reacts to the playlist manager's results. It is registered only between onStart and onStop,
	 * so a result that arrives while the activity is stopped is not delivered here; onRestart asks
	 * for the manager's status again instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needPlay is worked out against the old local list, before playlist is replaced.
				// The service gets the new list only when it had none or was already playing this
				// list, so a service busy with another screen's list is left alone.
				boolean needPlay = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is reassigned, so the user's current shuffle choice carries
				// over to the freshly loaded list, while repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio132233_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistInline(playlist);
					updateAdapter();
					// Hands the list straight back to the manager to be saved, through the
					// manager's static current playlist that savePlaylist sets.
					savePlaylist();
					if(needPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					refreshPlayerUi();
					// If the service is paused on this list, the blinking time display is
					// restarted so that the paused state still shows after the reload.
					if(audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays; the
				// outcome comes back to this receiver in the PLAYLIST_EXPANDED or ERROR branch.
				expandPlaylist();
			}
			else if("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Works like the loaded branch, but it does not save here, because expandPlaylist
				// already asked the manager to save after expanding, and it does not refresh the
				// player UI. The refresh progress is hidden even when no playlist came back.
				boolean needPlay = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio132233_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistInline(playlist);
					updateAdapter();
					if(needPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				hideRefreshAction();
			}
			else if("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws on
				// any other string. Only an expansion error needs UI work, which is to stop the
				// refresh progress that expandPlaylist started.
				String s = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if(s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Hands the freshly loaded playlist to the service while keeping the track the service is
		 * on. If the service plays a different list (isSamePlaylist false), it returns and leaves the
		 * service untouched.
		 */
		private void setCurrentPlaylistInline(Playlist pl)
		{
			if(audioService != null && pl != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist != null) {
					Playlist.checkState();
					// When the service already holds this exact instance, its current index is
					// already right, and only the playback state is copied below.
					if(svcPlaylist != pl) {
						if(!svcPlaylist.isSamePlaylist(pl)) {
							return;
						}
						// The service's current index is trusted only if the item there is the one
						// the service is actually playing. Otherwise the playing item is looked up
						// in the new list, first by item and then by uri. Example: the service is
						// at index 2, but its current item now sits at index 5 of pl, so indexOf
						// returns 5 and pl moves there.
						int index = svcPlaylist.getCurrentIndex();
						if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem current = audioService.getCurrentItem();
							if(current != null) {
								index = pl.indexOf(current);
								if(index == -1) {
									index = pl.indexOf(current.uri);
								}
							}
							else {
								index = -1;
							}
						}
						// An index that is not valid in pl, such as -1 when the item was not
						// found, leaves pl's own current index as it was.
						if(pl.isValidIndex(index)) {
							pl.setCurrentIndex(index);
						}
					}
					// Copies the service's state so that the list row icons show playing or paused
					// correctly for the adopted list.
					pl.playbackState = audioService.getState();
				}
				// Also reached when the service had no playlist at all, so an idle service is
				// given this list.
				audioService.setPlaylist(pl);
				audioService.playerType = PLAYER_TYPE_RADIO;
			}
		}
	}
	/**
	 * Listens for the ringtone service's success and error broadcasts; neither action currently
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Turns the audio service's broadcasts into updates of the play and pause buttons, seek bar,
	 * time text and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this activity's list, so
			// another list's playback never drives these controls.
			if(!isPlayingPlaylist()) {
				return;
			}
			if("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				{
					String stateStr = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
					intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState constant; valueOf
					// throws on a missing or unknown name.
					state = AudioService.PlaybackState.valueOf(stateStr);
				}
				switch(state) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						// The blinker may have left the time view invisible in the middle of a
						// blink, so stopping it also forces the view back to visible.
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is cleared, unless it already shows the no-track
						// text. Example: statusText "Song A" becomes "", while the no-track text
						// is kept.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						// While preparing, the title switches at once to the service's now-playing
						// text, and the position restarts at 0:00.
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Refresh the list icons for the new playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position is formatted the same way whether or not a seek bar is present;
					// only the bar's progress depends on it.
					int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Text that arrives while the service is
				// stopped is blanked, which keeps the title empty after a stop in the same way as
				// the Stopped branch.
				if(trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot only when a message is attached.
				String msg = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				if(msg != null) {
					setTrackTitle(msg);
				}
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
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only if it is null, and onStop unregisters it and sets it back to null, which
	 * prevents a double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Keys in this activity's getPreferences store. savePlaybackState writes all three, and
	 * updateAdapter reads PREF_LIST_INDEX to restore the list's scroll position.
	 */
	protected final static String PREF_PLAYER_STATE = "playerState";
	protected final static String PREF_CURRENT_TRACK = "currentTrack";
	protected final static String PREF_LIST_INDEX = "listIndex";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Mirrors whatever setTrackTitle last displayed. It is saved in the instance state so the
	 * title survives recreation, and it is compared with the no-track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	private View trackInfoView;
	
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	protected final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	protected final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected final static String KEY_LAST_BAD_HTML = "LastBad7Html";
	protected final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	protected final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Carries progressPending across recreation, so a refresh progress that was waiting for the
	 * menu is shown once the menu exists again.
	 */
	private final static String KEY_REFRESH = "StartProgressWhenActionReady";
	private final static String KEY_HAS_REFRESH = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_STATUS_TEXT = "StatusText";

	// Player type passed to the audio service for this activity
	private static final int PLAYER_TYPE_RADIO = 3;
	
	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh item was removed;
	 * showRefreshAction then records progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	/**
	 * Track-info dialog state. The callbacks fill these fields, onPrepareDialog copies them into
	 * dialog 2, and they are saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Non-null while a track-info fetch is in progress. onCreate uses it to tell that metadata was
	 * being fetched when the activity was recreated.
	 */
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * A live stream whose uri equals this value skips the network fetch and shows empty info; the
	 * field is volatile because it is read and written across threads.
	 */
	volatile String lastBadHtml;
	TrackInfoTask metadataTask;

	private boolean needRefresh; // whether the refresh button is enabled in the options menu
	/**
	 * True when the resource arrays describe tracks that need expanding through the manager. It
	 * decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * Dialog id of the indeterminate progress shown while track info is fetched; id 2 is the
	 * track-info dialog itself.
	 */
	private final static int INFO_PROGRESS = 3;

	private Playlist playlist;
	private AudioService audioService;
	private PlaylistLoader serviceHandle;

	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * updateAdapter or onServiceConnected first sees both a playlist and the service uses it and
	 * clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
 
	/**
	 * Holds the index from StationNames.getDefaultIndex, which StationNames.getName turns into the
	 * station name used in share text; -1 means it has not been read yet.
	 */
	int defaultColor = -1;
	/**
	 * Together with pendingTrackIndex, remembers a ringtone, notification or alarm request across
	 * the write-settings and storage-permission round trips. Both are -1 when nothing is pending,
	 * and every outcome resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBinding is set before bindService, and serviceBound is set in onServiceConnected;
	 * together they keep onStart from binding twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private boolean blinkOn = false;
	
    /**
     * Each tick flips blinkOn and shows or hides the time view to match, so the elapsed time
     * flashes while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if (currentTimeView != null) {
	    		currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
	    		blinkOn = !blinkOn;
    		}
    	}
    });

	/**
	 * Receives file or URL metadata and posts all UI work to the activity's handler. The handler
	 * is created as a field on the thread that built the activity, so showDialog and the field
	 * updates run there.
	 */
	final static class UrlInfoCallback implements InfoCallback {
		Radio132233 activity;
		AudioItem audioItem;

		UrlInfoCallback(Radio132233 activity_, AudioItem audioItem_) {
			activity = activity_;
			audioItem = audioItem_;
		}

		public void onInfoReady(final UrlInfo info) {
			// Marks the fetch as finished before posting. After this, cancelling the progress
			// dialog does nothing, and onSaveInstanceState no longer stores a pending item.
			activity.pendingTrackInfoItem = null;
			activity.metadataTask = null;
			if(activity.handler != null) {
				activity.handler.post(new Runnable() {
					public void run() {
						activity.removeDialog(INFO_PROGRESS);
						String metadata = "";
						// With no info, the fields are cleared and only the progress dialog is
						// removed; the track-info dialog is not shown.
						if(info == null) {
							activity.trackInfoTitle = "";
							activity.trackInfoArtist = "";
							activity.trackInfoAlbum = "";
							activity.trackInfoYear = "";
							activity.trackInfoDescription = "";
							activity.trackInfoShoutcast = "";
						}
						else {
							boolean hasMetadata = false;
							String newLine = System.getProperty("line.separator");
							// Extra title text goes under the track title after a blank line.
							// Example: "Song A" plus "Live" gives "Song A", an empty line, then
							// "Live", joined with the platform line separator.
							if(info.extraTitle.length() > 0) {
								hasMetadata = true;
								activity.trackInfoTitle = audioItem.title + newLine + newLine + info.extraTitle;
							}
							else {
								activity.trackInfoTitle = audioItem.title;
							}
							// Builds one metadata line each for sample rate, sample count and bit
							// rate. Only the sample-rate line has no leading separator, so info
							// with only a bit rate starts with a newline.
							if(info.hasSampleRate) {
								hasMetadata = true;
								metadata = activity.getString(R.string.metadata_sample_rate, info.sampleRate);
							}
							if(info.hasSampleCount) {
								hasMetadata = true;
								metadata = metadata + newLine + activity.getString(R.string.metadata_samples, info.sampleCount);
							}
							if(info.hasBitRate) {
								hasMetadata = true;
								metadata = metadata + newLine + activity.getString(R.string.metadata_bit_rate, info.bitRate);
							}
							// Without any technical metadata, a downloadable item shows its uri in
							// that section instead.
							if(!hasMetadata && audioItem != null) {
								if(audioItem.isDownloadable())
									metadata = audioItem.uri;
							}
							activity.trackInfoShoutcast = metadata;
							activity.trackInfoArtist = info.artist;
							activity.trackInfoAlbum = info.album;
							activity.trackInfoYear = info.year;
							activity.trackInfoDescription = audioItem.description;
							activity.trackInfoScrollY = 0;
							activity.showingTrackInfo = true;
							activity.showDialog(2);
						}
					}
				});
			}
		}
	}

	/**
	 * Passes the stream server's info to showTrackInfo, which does its own posting to the handler.
	 */
	final static class ShoutcastInfoCallback implements StreamInfoTask.Callback {
		Radio132233 activity;
		AudioItem audioItem;

		ShoutcastInfoCallback(Radio132233 activity_, AudioItem audioItem_) {
			activity = activity_;
			audioItem = audioItem_;
		}

		public void onInfoReady(ShoutcastInfo info) {
			activity.showTrackInfo(audioItem, info);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it closes the progress
	 * dialog and shows a toast.
	 */
	final static class NoTrackCallback implements Runnable {
		Radio132233 activity;
		public NoTrackCallback(Radio132233 activity_) {
			activity = activity_;
		}
		public void run() {
			activity.removeDialog(INFO_PROGRESS);
			Toast.makeText(activity, activity.getString(R.string.no_selected_track), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when an asset cannot be opened for reading; it closes the progress dialog and names
	 * the track in a toast.
	 */
	final static class AssetErrorCallback implements Runnable {
		Radio132233 activity;
		AudioItem audioItem;
		public AssetErrorCallback(Radio132233 activity_, AudioItem audioItem_) {
			activity = activity_;
			audioItem = audioItem_;
		}
		public void run() {
			activity.removeDialog(INFO_PROGRESS);
			Toast.makeText(activity, activity.getString(R.string.could_not_open_file, audioItem.title), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_GRANT_WRITE_SETTINGS_PERMISSION) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout supplies the recycler, the controls stub and the ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio132233_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is decided by the shared ActivityHelper, which is asked with
		// "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, so a tap on a row without a valid position never reaches
		// playTrack.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each menu item's id is the row position and its group id picks the action;
		// onContextItemSelected decodes both. Track info is offered only for an existing item, and
		// ringtone only on devices with a phone radio.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem p = playlist.getItem(position);
			if(p != null) {
				menu.setHeaderTitle(p.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view == null) {
			return;
		}
		int id = view.getId();
        if(id == R.id.play) {
			if(audioService != null) {
				// Play always hands the service this activity's list first, so pressing play takes
				// playback over from any other list. The index is the list's current one, or 0
				// when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
				intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause) {
			// If the audio service has been started, offer pause control
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop) {
			// If the audio service has been started, offer stop control
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev) {
			// If the current track is playing and there is a service started, tell it to skip to the previous track
			if(isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null) {
				// With no service playing this list, previous and next only move the local cursor
				// and redraw the rows; nothing starts playing.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			// If the current track is playing and there is a service started, tell it to skip to the next track
			if(isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
			// playlist or a null mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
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
		// The item id carries the row position, and -1 marks items that were not added with a
		// position, so those go to the superclass.
		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		boolean contextActionHandled = false;
		Intent intent;
		switch(groupId) {
			// Groups 1 to 3 equal the REQUEST_READ_WRITE_STORAGE_PERMISSION codes, so one value
			// serves as both the permission request code and the tone-type selector in
			// requestStoragePermission. With write-settings rights the flow goes straight to the
			// storage step; otherwise write settings is requested first and the flow resumes in
			// onActivityResult.
			case 1:
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				contextActionHandled = true;
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				contextActionHandled = true;
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				contextActionHandled = true;
				break;
			case 4:
				if(shareAllowed) {
					intent = null;
					// Shares a plain-text line describing the chosen row through the system
					// chooser; a missing list or item only shows a toast.
					if(playlist != null) {
						AudioItem p = playlist.getItem(position);
						if(p != null) {
							String listeningText = buildListeningToText(p);
							if(listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				contextActionHandled = true;
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				contextActionHandled = true;
				break;
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				contextActionHandled = true;
				break;
			case 16:
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track; auto-start is turned off first.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				contextActionHandled = true;
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				contextActionHandled = true;
				break;
			case 18:
				// Stops playback of the current track and resets that item's cached progress to 0.
				// For any other row only the progress is reset. Either way the rows are redrawn so
				// their icons update.
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				contextActionHandled = true;
				break;
			case 12:
				if(playlist != null) {
					AudioItem p = playlist.getItem(position);
					if(p != null) {
						// Only downloadable, non-live items are queued. The bound cache service is
						// used when present; otherwise the request goes to AudioCacheService
						// through a start intent with autoplay off.
						if(p.isDownloadable() && !p.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.queueDownload(p.uri);
							}
							else {
								intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", p.uri);
								intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				contextActionHandled = true;
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if(playlist != null && audioCacheService != null) {
					AudioItem p = playlist.getItem(position);
					if(p != null) {
						audioCacheService.cancelDownload(p.uri);
					}
				}
				contextActionHandled = true;
				break;
			case 19:
				// Deletes the cached file directly through the bound cache service, or through a
				// DELETE start intent when it is not bound.
				if(playlist != null) {
					AudioItem p = playlist.getItem(position);
					if(p != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(p.uri);
						}
						else {
							intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", p.uri);
							startService(intent);
						}
					}
				}
				contextActionHandled = true;
				break;
			// Downloads the item and then plays it. The play PendingIntent carries the track
			// index, the list id, the manager prefix and a nested PendingIntent that reloads the
			// saved list JSON, so the service has what it needs to rebuild and play the list on
			// its own. IdGenerator.next gives each PendingIntent its own request code, so they do
			// not replace one another.
			case 11:
				if(playlist != null) {
					AudioItem p = playlist.getItem(position);
					if(p != null && p.isDownloadable() && !p.type.isLiveStream()) {
						int notificationId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = p.title;
						Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132233_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
						Intent loadIntent = Radio132233_PlaylistManager.createLoadIntent(this, "Radio132233_playlist.json");
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if(playPendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(p.uri, false, true, playPendingIntent);
							}
							else {
								intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", p.uri);
								intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				contextActionHandled = true;
				break;
			case 6:
				// Only records the item and opens the progress dialog; onPrepareDialog for
				// INFO_PROGRESS then starts the actual fetch.
				if(playlist != null) {
					AudioItem p = playlist.getItem(position);
					if(p != null) {
						p.type.isLiveStream();
						pendingTrackInfoItem = p;
						showDialog(INFO_PROGRESS);
					}
				}
				contextActionHandled = true;
				break;
			default:
				break;
		}
		if(!contextActionHandled) {
			return super.onContextItemSelected(item);
		}
		else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132233_activity_title);

		// Fills the stub with the radio controls. With the inflated id set to NO_ID, the inflated
		// root keeps the id from its own layout, and the stub is hidden if inflation returns
		// nothing.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if(v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Read once per instance; defaultColor stays set for the later share fallbacks.
		if(defaultColor == -1) {
			defaultColor = StationNames.getDefaultIndex(this);
		}

		boolean gettingMetadata = false;
		// Restores the track-info dialog fields, the title and the refresh flags saved by
		// onSaveInstanceState.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			gettingMetadata = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(KEY_REFRESH);
			needRefresh = savedInstanceState.getBoolean(KEY_HAS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh launch; after recreation it
			// becomes -1 so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from the saved JSON with a
		// maximum age of one day, or 0 while a track-info dialog or fetch is being restored.
		if(!Radio132233_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132233_track_types, R.array.Radio132233_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				boolean allowLoadExisting = !showingTrackInfo && !gettingMetadata;
				loadPlaylist(allowLoadExisting ? android.text.format.DateUtils.DAY_IN_MILLIS : 0);
			}
			else {
				// A list that needs no expansion is built at once from the resource arrays. In a
				// new instance both playlist and audioService are still null at this point, so
				// getShuffleMode yields SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio132233/radio_playlist_516169_504518_132233";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio132233_track_files, R.array.Radio132233_track_titles, R.array.Radio132233_track_descriptions, R.array.Radio132233_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy, the flags are worked out again only on a fresh start,
			// because a restored bundle already holds them, and the refresh progress is shown
			// until its broadcast arrives.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132233_track_types, R.array.Radio132233_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio132233_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Both OK and cancel clear showingTrackInfo, so the dialog is not shown again after a
		// recreation; trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
		// its views.
		switch(id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dlg;
			}
			case INFO_PROGRESS: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						// Cancelling kills the running fetch. Once a callback has cleared
						// metadataTask, a cancel does nothing more.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(INFO_PROGRESS);
						}
					}
				});
				return dlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is always shown as a toolbar action with its own icon, or removed from the menu
		// entirely.
		if(shareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		boolean result;
		// Refresh stays in the menu only when the list can be refreshed. A progress that was
		// requested before the menu existed is shown now that refreshMenuItem is set.
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Runs off the main thread to match each playlist item's cache record with the file on disk
	 * and with the service's playback status. It returns whether any record changed, and
	 * onPostExecute then redraws the rows. The activity field must be assigned before execute,
	 * since doInBackground dereferences it.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Radio132233 activity;

		@Override
		protected final Object doInBackground(Object[] items) {
			boolean updatedAnyView = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem p = activity.playlist.getItem(i);
						if(p != null) {
							String fromUri = p.uri;
							boolean isCurrent = p.isSameAs(currentItem);
							if(activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record marked cached loses its flag when caching is off, the
								// path is empty or the file is gone.
								if(cacheItem.cached) {
									boolean cachedFileExists = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if(!cachedFileExists) {
										activity.audioCacheService.setCachedFlag(fromUri, false);
										updatedAnyView = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if(cachedFileExists) {
										activity.audioCacheService.setCachedFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updatedAnyView = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// queued again with the cache service.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if(p.isDownloadable() && !p.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(p.uri);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if(!serviceIsPlaying || !isCurrent) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updatedAnyView = true;
									}
								}
							}
							// The current row's state is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other service
							// state, continue leaves the record as it is.
							if(serviceIsPlaying && isCurrent) {
								CacheItem.CacheState newState;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if(activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setStatus(fromUri, newState);
								updatedAnyView = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the file checks run; playback states are
					// left alone.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem p = activity.playlist.getItem(i);
						if(p != null) {
							String fromUri = p.uri;
							if(activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if(cacheItem.cached) {
									boolean cachedFileExists = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if(!cachedFileExists) {
										activity.audioCacheService.setCachedFlag(fromUri, false);
										updatedAnyView = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if(cachedFileExists) {
										activity.audioCacheService.setCachedFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updatedAnyView = true;
								}
							}
						}
					}
				}
			}
			return updatedAnyView;
		}
		
		@Override
		protected final void onPostExecute(Object boxedResult) {
			Boolean updatedAnyView = (Boolean)boxedResult;
			// Runs on the main thread; a cancelled task or one with no changes does not redraw.
			if(!isCancelled() && updatedAnyView && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again into the same container that onCreate used.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running fetch so its callback does not act for a destroyed activity, and drops
		// the service reference.
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position and player state first, then asks the manager to
				// rebuild the list from the resource arrays.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// The repeat menu items change the mode without a toast, and only when a list exists.
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}
			case R.id.share: {
				String listeningText = "";
				// If the service is active, the share text is built from its now-playing text,
				// with the uri of a remote item appended. Example: title "Song A" on a remote
				// stream gives the listening-to text for "Song A", a space, then the stream uri.
				// Otherwise the local current item is used, and the station name is the last
				// fallback.
				if(audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						if(!trackTitle.equals(this.getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if(currentTrack != null) {
						if(currentTrack.isRemote()) {
							if(listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentTrack.uri;
						}
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningToText(playlist.getCurrentItem());
				}
				if(listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			default:
				break;
		}


		// Items this method did not handle are passed on to the superclass.
		if(!result) {
			if(super.onOptionsItemSelected(item)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row and the player state each time the screen loses focus.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
				// Runs each time dialog 2 is shown. Every optional section hides its heading,
				// divider and text together when its field is empty, and the scroll position is
				// restored in a post so that it applies after layout.
				if(this.showingTrackInfo && trackInfoView != null) {
					{
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(titleTextView != null) {
							String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
									getString(R.string.track_has_no_title);
							titleTextView.setText(title);
						}
					}
					{
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
							if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
							if(artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
							if(artistLineView != null) artistLineView.setVisibility(View.GONE);
							if(artistTextView != null) artistTextView.setVisibility(View.GONE);
						}
					}
					{
						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
							if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
							if(albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
							if(albumLineView != null) albumLineView.setVisibility(View.GONE);
							if(albumTextView != null) albumTextView.setVisibility(View.GONE);
						}
					}
					{
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0) {
							if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
							if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
							if(yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
							if(yearLineView != null) yearLineView.setVisibility(View.GONE);
							if(yearTextView != null) yearTextView.setVisibility(View.GONE);
						}
					}
					{
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
							if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
							if(shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
							if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
							if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
						}
					}
					{
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
							if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
							if(descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null) {
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
							if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
							if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Showing the progress dialog starts the fetch. Live streams use StreamInfoTask unless
			// their uri equals lastBadHtml. Assets use AssetInfoTask on a descriptor opened from
			// the folder-prefixed path (folder "music" and uri "a.mp3" give "music/a.mp3"). Every
			// other item uses UrlInfoTask.
			case INFO_PROGRESS: {
				AudioItem p = pendingTrackInfoItem;
				if(p != null) {
					if(p.type.isLiveStream()) {
						if(isNewBadHtml(p.uri)) {
							pendingTrackInfoItem = p;
							StreamInfoTask streamTask = new StreamInfoTask(new ShoutcastInfoCallback(this, p));
							metadataTask = streamTask;
							streamTask.execute(new String[] { p.uri });
						}
						else {
							showTrackInfo(p, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackInfoItem = p;
						UrlInfoCallback callback = new UrlInfoCallback(this, p);
						if(p.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try {
								String fileName = p.uri;
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[] { fd });
							}
							catch(IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new AssetErrorCallback(this, p));
								}
							}
						}
						else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							metadataTask = urlTask;
							urlTask.execute(new String[] { p.uri });
						}
					}
				}
				else {
					// With no pending item, a "no selected track" toast is posted instead.
					if(handler != null) {
						handler.post(new NoTrackCallback(this));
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 start the matching tone type for the stored track index when the permission
		// was granted. After every result, even one passed to super, the pending request is
		// cleared.
		switch(requestCode) {
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_ALARM: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable list is refreshed on restart. The manager's saved status decides:
		// EXPANDED rebuilds the list, SAVED reloads the JSON with a maximum age of one day, and
		// any other status does nothing.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132233_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if(pendingTrackInfoItem != null) {
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing; otherwise no
		// value is saved and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(KEY_REFRESH, progressPending);
		bundle.putBoolean(KEY_HAS_REFRESH, needRefresh);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Binding uses BIND_AUTO_CREATE, so the service is created if needed. onStop does not
		// clear audioService, so after a restart refreshPlayerUi at the end can already use the
		// old reference.
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The list is saved on stop unless the manager is already saving or expanding.
		if(playlistExpandable) {
			if(!Radio132233_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// Release views that are looked up again when needed
		trackTitleView = null;
		seekBar = null;

		// Any refresh progress still showing is stopped, so it does not stay active while the
		// screen is in the background.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor__)
	{
		// -1 means no swatch color; the controls bar then keeps its background and only the text
		// theme is applied.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor__);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean hasPhoneRadio()
	{
		// Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
		// without telephony, gives false.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private void applyToolbarTheme(int textColor_)
	{
		// -1 takes the text color from the toolbar theme when one is set; otherwise the given
		// color is used. The play, pause and stop icons are tinted with SRC_IN, and the title and
		// time texts use the same color.
		if(textColor_ == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeRes != 0) {
				int textColor_2 = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				textColor = textColor_2;
			}
		}
		else {
			textColor = textColor_;
		}
		
		tintColor = textColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeRes != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), textColor);
		}
		ImageView playControl = (ImageView)findViewById(R.id.play);
		if(playControl != null) {
			playControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView)findViewById(R.id.pause);
		if(pauseControl != null) {
			pauseControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if(titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stopControl = (ImageView)findViewById(R.id.stop);
		if(stopControl != null) {
			stopControl.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M the write-settings right is granted at install time, so no runtime
		// check is made.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Saves the pending request and asks for confirmation. OK opens the system write-settings page
	 * for this app and the flow resumes in onActivityResult; cancel, any other button or
	 * dismissing the dialog clears the request.
	 */
	private void requestWriteSettingsPermission(int code, int trackIndex) {
		permissionRequestCode = code;
		pendingTrackIndex = trackIndex;
		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.alabama"));
						startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(prompt, clickListener, cancelListener);
	}

	private void requestStoragePermission(int code, int trackIndex) {
		permissionRequestCode = code;
		pendingTrackIndex = trackIndex;
		// When storage permission is missing, either a rationale dialog is shown first or the
		// system request is made at once. The result arrives in onRequestPermissionsResult with
		// the code as request code. With the permission already held, the tone is set right away
		// and the request is cleared.
		if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								// Reads permissionRequestCode when the button is clicked, so the
								// request code is whatever is pending at that moment.
								ActivityCompat.requestPermissions(Radio132233.this, new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
								}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(prompt, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, code);
			}
			return;
		}
		switch(code) {
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_READ_WRITE_STORAGE_PERMISSION_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel; the which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void startSetRingtone(int position, int toneType) {
		// Requires mounted external storage, a valid index and an item that is not a live stream.
		// The ringtone type also needs a phone radio, while notification and alarm sounds do not.
		// The work is handed to SetRingtoneService along with the item, the list folder and the
		// tone type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem p = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(p != null) {
					if(p.type.isLiveStream()) {
						String finalToneName = getRingtoneTypeName(toneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, finalToneName),
								Toast.LENGTH_LONG).show();
					}
					else {
						boolean allowSetRingtone = hasPhoneRadio();
						if(!allowSetRingtone && toneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", p);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", toneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String finalToneName = getRingtoneTypeName(toneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, finalToneName),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int toneType) {
		int toneTypeRes;
		String result;
		switch(toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				toneTypeRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toneTypeRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				toneTypeRes = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		result = getString(toneTypeRes);
		return result;
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated toggles replace its text instead of queuing
			// several toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode_, String message)
	{
		// Applies the mode to the service and the local list, and stores it under REPEAT_MODE with
		// a synchronous commit.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode_);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode_;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode_.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode_, String message)
	{
		// The service's playlist object is updated even when it is a different list from the local
		// one. The mode is stored under PLAYLIST_MODE, but getShuffleMode does not read it back.
		Playlist servicePlaylist = null;
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode_;
		}
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode_;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode_.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private boolean isNewBadHtml(String uriStr) {
		// A null uri gives false, so such an item shows empty stream info instead of being
		// fetched.
		return uriStr != null && !uriStr.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		// Clears the fetch state at once, then does the dialog work on the handler's thread.
		metadataTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(INFO_PROGRESS);
					fillShoutcastTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo info)
	{
		String metadata;
		// ShoutcastInfo.empty() is compared by identity, so only that exact instance counts as no
		// info. A nonzero status shows as online, and the five lines report status, current and
		// unique listeners, peak, maximum and bitrate.
		if(info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + newLine + newLine + info.getSongTitle()
					: audioItem.title;
			metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			metadata = "";
		}
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void playTrack(int position) {
		if(playlist != null) {
			// The local cursor moves even when nothing will play, while the item itself is taken
			// from the adapter. trackTitleView is cleared so that refreshPlayerUi fetches the
			// now-playing title again.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem p = adapter != null ? ((AudioItem)adapter.getItem(position)) : null;
		if(p != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				// When the service is not bound yet, the play intent doubles as the bind intent;
				// the UI is then refreshed in onServiceConnected.
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean displayPause = isPlaying;
		// Pause shows in place of play only while playing and only when the service plays this
		// list.
		if(displayPause && isPlayingPlaylist()) {
			displayPause = true;
		}
		else {
			displayPause = false;
		}
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(displayPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(displayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Records the text in statusText so that it survives recreation; the view is looked up
		// lazily because onStop clears it.
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeText)
	{
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void refreshPlayerUi()
	{
		// Acts only while the service plays this list. The title is set only when no view is
		// cached yet, that is after start or after playTrack. A position of -1 shows 0:00, and
		// while playing a progress update is scheduled one second later.
		if(audioService != null && isPlayingPlaylist()) {
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showRefreshAction()
	{
		// If the menu does not exist yet, progressPending records the request for
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			// The menu is not created yet; show the progress once it is
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears progressPending even without a menu item, so a later menu does not show the
		// progress.
		progressPending = false;
	}

	/**
	 * Updates the seek bar and time once a second and posts itself again only while the service
	 * keeps playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private static String getAnalyticsEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlayingPlaylist()
	{
		// True when the bound service holds the same list as this activity; many handlers use it
		// to decide whether the service's state belongs to this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private String buildListeningToText(AudioItem p)
	{
		String listeningItemDescription = "";
		if(p != null) {
			if(p.title != null && p.title.length() > 0) {
				String author = p.author;
				String composer = p.composer;
				String albumArtist = p.albumArtist;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				listeningItemDescription = p.title;
				if(hasAuthor || hasComposer || hasAlbumArtist) {
					listeningItemDescription = p.title + " (";
					if(hasAuthor) {
						listeningItemDescription += author;
						if(hasComposer) {
							listeningItemDescription += ", " + composer;
						}
						if(hasAlbumArtist) {
							listeningItemDescription += ", " + albumArtist;
						}
					}
					else if(hasComposer) {
						listeningItemDescription += composer;
						if(hasAlbumArtist) {
							listeningItemDescription += ", " + albumArtist;
						}
					}
					else {
						if(hasAlbumArtist) {
							listeningItemDescription += albumArtist;
						}
					}
					listeningItemDescription += ")";
				}
				if(p.isRemote()) {
					if(listeningItemDescription.length() > 0) {
						listeningItemDescription += " ";
					}
					listeningItemDescription += p.uri;
				}
			}
			else {
				String fromUri = p.uri;
				if(fromUri != null && fromUri.length() > 0) {
					listeningItemDescription = p.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningItemDescription);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the answer
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadPlaylistIntent = new Intent("com.fenvetor.alabama.Radio132233.PlaylistManager.action.LOAD", null, this, Radio132233_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132233_playlist.json");
		loadPlaylistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.fenvetor.alabama.Radio132233.PlaylistManager.action.SAVE", null, this, Radio132233_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132233_playlist.json");
		// The manager saves its static current playlist, so it is set before the service is
		// started.
		Radio132233_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.fenvetor.alabama.Radio132233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132233_PlaylistManager.class);
		// Seeds the manager with an empty list that carries the path, modes and owner. The
		// resource array ids then tell it which tracks to add, and it is asked to save once done.
		Playlist.PlaylistExpander listBuilder = new Playlist.PlaylistExpander(this);
		listBuilder.path = "Radio132233/radio_playlist_516169_504518_132233";
		listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		listBuilder.shuffleMode = getShuffleMode();
		listBuilder.repeatMode = Playlist.RepeatMode.OFF;
		listBuilder.ownerClassName = getClass().getName();
		Radio132233_PlaylistManager.setCurrentPlaylist(listBuilder.build());
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132233_track_files);
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132233_track_titles);
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132233_track_descriptions);
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132233_track_types);
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132233_playlist.json");
		expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	private void updateAdapter()
	{
		if(recyclerView == null) return;
		// The adapter is created the first time and is otherwise only given the new list. The
		// scroll position comes from PREF_LIST_INDEX, or 0 when none is saved.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132233));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean serviceIsPlayingLocalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Read as isStopped or (isPaused and not this list): a stopped service, or one
				// paused on another list, may be taken over. Example: paused on this list, nothing
				// plays. autoPlayOnStart is cleared only once the service is known.
				if(audioService.isStopped() || audioService.isPaused() && !serviceIsPlayingLocalPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayOnStart) {
				boolean serviceIsPlayingLocalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !serviceIsPlayingLocalPlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences result;
		result = getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Order of precedence: the local list's mode, then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			}
			else if(audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// Saves the first fully visible row, or 0 when no row is fully visible, along with the
			// list's state and its current index.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);
					if(playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Track index from the AutoPlayTrack extra; -1 means there is nothing to auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These codes equal the context-menu group ids 1 to 3, which is how a menu choice doubles as a
	 * permission request code.
	 */
	private static final int REQUEST_READ_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_READ_WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_READ_WRITE_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_GRANT_WRITE_SETTINGS_PERMISSION = 50;

	
	/**
	 * Rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Created on the thread that builds the activity; the info callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, the UI is refreshed and a paused state makes the time blink. A service with no
     * list or an empty one is given this list. If the service already plays this list, its
     * instance is adopted here and in the adapter, so both share one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
           	serviceBound = true;
			refreshPlayerUi();
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}

        	if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}
				else {
					boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if(samePlaylist) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
        		// Same rule as in updateAdapter: a stopped service, or one paused on another list,
        		// may start the auto-play track or track 0, and both auto-play flags are then
        		// cleared.
        		boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
        		if(autoPlayTrack >= 0) {
        			if(canAutoPlay) {
        				playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
        			autoPlayOnStart = false;
                }
        		else if(autoPlayOnStart) {
        			if(canAutoPlay) {
        				playTrack(0);
        			}
        			autoPlayOnStart = false;
                }
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the bound flag is cleared; audioService keeps its last reference.
        	serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Once connected, the cache service is pointed at its data file, and this screen's cache file
     * is loaded if it is not already present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
    		cacheBound = true;
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadIfMissing("Radio132233_cache.dat");
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName arg0) {
    		cacheBound = false;
    		serviceHandle = null;
    	}
    };

    /**
     * Holds the reconciliation task; onStop cancels it and sets it back to null.
     */
    private CacheUpdateTask cacheTask = null;

}
