/*
 * Shows a radio playlist in a RecyclerView with a play/pause/stop bar, and drives a bound
 * AudioService by sending it action intents. The playlist is either built straight from resource
 * arrays or, when those arrays need expanding, loaded, expanded and saved as a JSON file by a
 * separate playlist manager service, which answers with local broadcasts. onStart binds the audio
 * service and registers three local receivers; onStop unbinds, unregisters and saves the playlist.
 * Autoplay needs both a playlist and a bound service, so it runs from refreshPlaylistAdapter or
 * onServiceConnected, whichever happens second. Row context-menu actions cover ringtone setting
 * through a write-settings then storage permission chain, sharing, track info fetched by
 * background tasks into dialogs, and cache downloads.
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

/**
 * Activity that owns the playlist list, the control bar and the permission and dialog flows;
 * PlaylistAdapter calls back into it through onItemClick and onCreateItemContextMenu.
 */
public class Radio132257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The detail dialog
	 * shows the trackInfo fields. Preparing the progress dialog is also what starts the background
	 * info fetch.
	 */
	private static final int AUDIO_DETAIL_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * Context-menu group ids. Each menu item is added with one of these as its group and the row
	 * index as its item id, so onContextItemSelected switches on the group and reads the row back
	 * from getItemId.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;

	/**
	 * Cache and playback groups handled by onContextItemSelected; each one resolves the row
	 * through playlist.getItem or playlist.getItemUri.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_CACHED_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int STOP_AND_CLEAR_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;

	/**
	 * These codes double as the pending permission type: the same value goes to requestPermissions
	 * and is switched on later to pick the RingtoneManager type. WRITE_SETTINGS_REQUEST_CODE stays
	 * distinct so onActivityResult can recognise the return from the system settings screen.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The resource name becomes the playlist id in both PlaylistExpander paths. The JSON filename
	 * is the file the manager service loads and saves for this screen.
	 */
	private static final String PLAYLIST_RESOURCE_NAME = "Radio132257/radio_playlist_516169_504518_132257";
	private static final String PLAYLIST_FILENAME = "Radio132257_playlist.json";

	/**
	 * Handed to the cache service when it connects: the index name through setCurrentFile, the
	 * prefs name through loadIfMissing.
	 */
	private static final String CACHE_PREFS_FILENAME = "Radio132257_cache.dat";
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

	/**
	 * Keys in this activity's own getPreferences store, which is separate from the player
	 * preferences file where the shuffle and repeat modes are kept.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";

	/**
	 * Saved and restored under "LastBad7Html" and compared against a stream URL in
	 * isNewHtmlContent. Being volatile, a write to it is seen by other threads.
	 */
	volatile String lastHtml;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. serviceBinding is raised
	 * before every bindService call so that onStart does not bind a second time. onStop clears
	 * both flags, but only when the service was bound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Assigned only by cacheServiceConnection. When it is null, every cache action in
	 * onContextItemSelected falls back to a startService intent, except cancel and stop-and-clear,
	 * which need the bound instance.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cancelled and dropped in onStop. Its background loop checks isCancelled between items.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created and registered in onStart only while null, then unregistered and nulled in onStop,
	 * so the start/stop pairs never register a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The list shown on screen. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist, and by the service's own instance when the bound service already holds the same
	 * playlist.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private View trackInfoView;
	/**
	 * The row whose info is being fetched. It is set by the track info menu item and parcelled
	 * into the saved state so the fetch restarts after recreation. It is cleared when a result
	 * arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Nulled when the cache service disconnects.
	 */
	private PlaylistLoader cacheConnectionState;
	/**
	 * Contents of the detail dialog. They are filled just before showDialog, read in
	 * onPrepareDialog, and carried across recreation in the instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and nulled by each result callback.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the detail dialog is up. Its OK button and cancel listener both clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The request code and row index remembered while a rationale dialog, the settings screen or a
	 * permission prompt is pending; -1 means nothing is pending. Every path resets both fields
	 * together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionSetting = -1;
	/**
	 * Whether the track arrays need expansion by the manager service. It gates the file load in
	 * onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for playback from track 0 on a fresh launch. autoPlayTrack, taken from
	 * the "AutoPlayTrack" extra, overrides it with a specific row, and -1 means none.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Captured from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu at all.
	 */
	private boolean refreshNeeded;
	/**
	 * Feature switches that gate both the creation of row menu items and their handlers. With
	 * these values, only share passes its check.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	// UI controls
	private ImageButton playButton;
	/**
	 * Views are looked up lazily on first use and then cached. onStop nulls trackTitleView and
	 * seekBar, so they are found again after the next start.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Default tint for the controls, used until applyToolbarTheme derives a color from the theme
	 * or the toolbar swatch.
	 */
	private int controlColor = -536870913;
	private int toolbarTextColor = -536870913;
	private String statusText;
	private boolean refreshSpinnerPending;
	private MenuItem refreshItem;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from StationNames.getDefaultIndex in onCreate while still -1, and passed to
	 * StationNames.getName to build the fallback share text.
	 */
	int listeningColor = -1;

	/**
	 * Shared helper used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
	 * remote items, and wraps the result in the listening_to string. With no title it uses the URI
	 * alone. With a null item the wrapped text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses appear only if at least one extra field exists. For example,
				// title "Song", artist "A", no album, year "1999" becomes "Song (A, 1999)", and
				// year alone becomes "Song (1999)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				// Remote items also get their URI after one space, so a shared message carries a
				// link.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * From API 23 on, writing system settings needs a separate grant that is checked with
	 * Settings.System.canWrite. Earlier versions are treated as always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Starts a manager-service expansion. A playlist shell carrying only id, modes and owner is
	 * placed in the manager's static slot, and the EXPAND intent carries the resource ids of the
	 * track arrays plus a save-afterwards flag. The manager answers with PLAYLIST_EXPANDED, and
	 * the refresh spinner stays until then. Shuffle keeps the current mode; repeat restarts at
	 * OFF.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132257_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_RESOURCE_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio132257_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132257_track_files);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132257_track_titles);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132257_track_descriptions);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132257_track_types);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Player-wide preferences file where setPlaylistMode and setRepeatMode persist their modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Fills the detail fields for a live stream and shows the dialog. The work is posted to the
	 * main handler because the callers include a background task's callback. The task and
	 * pendingItem are cleared first, so onSaveInstanceState no longer records a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					String status;

					// Status lines are built only for a real result. The reference comparison with
					// empty() treats the shared empty instance as "no data". A song title goes
					// under the station title after a blank line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online. The listener counts, peak, maximum
						// and bitrate each get their own line.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								 lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								 lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
								 lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
								 lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						status = "";
					}

					trackInfoShoutcast = status;
					// Blank artist, album and year make onPrepareDialog hide those sections for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DETAIL_DIALOG_ID);
					isNewHtmlContent(item.uri);
				}
			});
		}
	}

	/**
	 * A toolbarColor of -1 means no external color, so the text color of the theme's toolbar_theme
	 * becomes the control color. If that attribute is also missing, controlColor keeps its
	 * previous value. toolbarTextColor is then tinted from controlColor. Play, pause and stop
	 * icons are tinted with SRC_IN, which keeps their shapes, and the title and time text are
	 * recolored.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		int accentColor;
		if (toolbarColor == -1) {
			// If no accent color was provided externally, look for one in the current theme
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				controlColor = accentColor;
			}
		} else {
			controlColor = toolbarColor;
		}
		toolbarTextColor = controlColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), controlColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request, and onCreateOptionsMenu applies it once the item is created.
	 */
	private void showRefreshAction() {
		boolean isPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			isPending = false;
		}
		refreshSpinnerPending = isPending;
	}

	/**
	 * Collapses the spinner if the menu exists and always drops any pending request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or
	 * outside-tap dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only for a non-null string that differs from lastHtml; null yields false.
	 */
	private boolean isNewHtmlContent(String html) {
		if (html != null) {
			return !html.equals(lastHtml);
		}
		return false;
	}

	/**
	 * First step of the permission chain. It remembers the request and row, then on OK opens the
	 * system write-settings screen for this package. When the user returns, onActivityResult with
	 * WRITE_SETTINGS_REQUEST_CODE continues to the storage step. Cancelling or the negative button
	 * forgets the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int item) {
		pendingPermissionType = requestCode;
		pendingPermissionSetting = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.alabama"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionSetting = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionSetting = -1;
			}
		});
	}

	/**
	 * Counts the device as able to take calls unless telephony reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as having phone service.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}

	/**
	 * Second step: storage permission. Without it, the method either shows a rationale first or
	 * asks directly, and onRequestPermissionsResult finishes the job with
	 * pendingPermissionSetting. With it, the request code maps straight to a ringtone type, and
	 * the pending pair is reset because nothing is left waiting.
	 */
	private void setSoundWithStoragePermission(int requestCode, int item) {
		pendingPermissionType = requestCode;
		pendingPermissionSetting = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The click comes later, so this reads the field, which still
								// holds the requestCode stored above unless it was reset in
								// between.
								ActivityCompat.requestPermissions(Radio132257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionSetting = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionSetting = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Example: MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS (2) maps to
			// RingtoneManager.TYPE_NOTIFICATION. Other codes fall through without any action.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS:
					setTrackAsRingtoneType(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS:
					setTrackAsRingtoneType(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS:
					setTrackAsRingtoneType(item, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionSetting = -1;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and,
	 * for the ringtone type only, phone service; each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through SetRingtoneReceiver's actions.
	 */
	private void setTrackAsRingtoneType(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Null or empty messages are ignored, so callers can pass null when they want no feedback.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Writes the mode into this activity's playlist and the service's playlist, which can be
	 * separate objects. It then stores the enum name under PLAYLIST_MODE with a synchronous commit
	 * and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode and the
	 * enum name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * statusText is stored even when the view is missing, so onSaveInstanceState can keep the text
	 * and onCreate can restore it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * False until the service is bound and a playlist exists. Playlists are matched with
	 * isSamePlaylist rather than by identity, so a reloaded copy still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Acts only while the service holds this playlist. The title is pulled only when
	 * trackTitleView was reset to null (by playTrackAt or onStop), so text set by broadcasts is
	 * not overwritten. A position of -1 shows as 0:00. While playing, progressRunnable starts
	 * after one second and keeps rescheduling itself.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the playlist cursor, then checks the row through the adapter, so recyclerView must
	 * already exist. The service receives the playlist and a PLAY intent with TRACK_INDEX.
	 * trackTitleView is nulled so the next updatePlaybackUi refreshes the title. If the service is
	 * not bound yet, the same intent is used to bind, and the UI refresh waits for
	 * onServiceConnected.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Play and pause are shown one at a time. Pause appears only when the flag is true and the
	 * service is on this playlist, so playback of another playlist still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles a freshly loaded playlist with the one the service holds. If they are the same
	 * object, only the playback state is copied. A different playlist makes the method return
	 * without touching the service. With a service playlist of null, the loaded one is simply
	 * handed over.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Compare the service's playlist with the one just loaded and hand the loaded one to the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Same playlist in the service, so carry its current position over to the loaded copy.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Example: the service sits at index 3 while playing X, but the
					// reloaded list moved X to 5, so X is looked up by object, then by URI, and
					// the cursor becomes 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards just swaps in the playlist, then scrolls to
	 * the row that savePlaybackState stored. Autoplay needs both playlist and service. An explicit
	 * autoPlayTrack wins over autoPlayPending, and both are cleared after one attempt. Playback
	 * starts only if the service is stopped, or paused on another playlist, so a session that is
	 * already running is never restarted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter.ItemClickListener itemClickListener = this;
		PlaylistAdapter.ContextMenuListener contextMenuListener = this;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row_radio132257));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playback if the audio service is in limbo, or if it's
				// paused and *not* using the same playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Prefers the mode of this screen's playlist, then the service's mode, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * NO_POSITION, which happens when no row is fully visible, for example with an empty list, is
	 * stored as row 0. Playback state and current index are added only when a playlist exists.
	 * Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null) {
						prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132257.PlaylistManager.action.SAVE", null, this, Radio132257_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio132257_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132257.PlaylistManager.action.LOAD", null, this, Radio132257_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Previous and next go to the service when it plays this playlist; otherwise they only move
	 * the local cursor and redraw the list. Play hands the playlist over and starts from its
	 * current index, or from 0 without a playlist. Pause and stop do nothing until the service is
	 * bound.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;

		if (view != null) {
			int id = view.getId();
			if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedIndex = 0;
					if (playlist != null) {
						selectedIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", selectedIndex);
					intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and announces the new mode with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
				// is no playlist or mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * On return from the system write-settings screen, a granted permission moves on to the
	 * storage step with the remembered row. Without the permission, the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionSetting != -1) {
					setSoundWithStoragePermission(pendingPermissionType, pendingPermissionSetting);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionSetting = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id carries the row index, and -1 goes straight to the superclass. A known group
	 * whose checks fail breaks out of the switch and still reports the item as handled through the
	 * final return true. Only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int rowIndex = menuItem.getItemId();
		if (rowIndex != -1) {
			switch (menuItem.getGroupId()) {
				// The three sound groups share one path: with write-settings allowed they go to
				// the storage step, otherwise to the settings-screen dialog first.
				case RINGTONE_GROUP_ID:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, rowIndex);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, rowIndex);
						}
						return true;
					}
					break;
				case NOTIFICATION_SOUND_GROUP_ID:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, rowIndex);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, rowIndex);
						}
						return true;
					}
					break;
				case ALARM_SOUND_GROUP_ID:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, rowIndex);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, rowIndex);
						}
						return true;
					}
					break;
				// Shares the text built from the row's item. If that text comes back empty, the
				// station name from StationNames is used instead.
				case SHARE_GROUP_ID:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(rowIndex);
							if (item != null) {
								String nowPlaying = buildNowPlayingText(item);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, listeningColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Only records the item and opens the progress dialog. onPrepareDialog then picks
				// and starts the fetch task.
				case TRACK_INFO_GROUP_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(rowIndex);
						if (item != null) {
							item.type.isLiveStream();
							pendingItem = item;
							showDialog(PROGRESS_DIALOG_ID);  // Dialog will create and execute a background task to fetch the track info
						}
					}
					break;
				// Builds a PLAY PendingIntent carrying the row, the playlist id, the manager's
				// action prefix, the title and a nested PendingIntent that reloads the playlist
				// file. The cache service gets it to fire for autoplay after the download.
				// IdGenerator supplies fresh request codes because the system reuses
				// PendingIntents whose intents and request codes match, even if their extras
				// differ.
				case DOWNLOAD_AND_PLAY_GROUP_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(rowIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist playlistRef = playlist;
							String itemTitle = item.title;

							Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", rowIndex);
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
							if (playlistRef != null) {
								playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlistRef.id);
							}
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132257_PlaylistManager.getActionPrefix());

							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio132257_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPending != null) {
								// With the cache service bound, it is called directly; otherwise a
								// DOWNLOAD intent carries the same URI and autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item.uri, false, true, playPending);
								} else {
									Intent cacheIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playPending);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				// Queues a download without autoplay. Live streams and non-downloadable items are
				// skipped.
				case DOWNLOAD_GROUP_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(rowIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
					break;
				case CANCEL_DOWNLOAD_GROUP_ID:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(rowIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				// Both play variants go through playTrackAt, which decides between a local file
				// and a stream inside the service.
				case PLAY_GROUP_ID:
				case PLAY_CACHED_GROUP_ID:
					playTrackAt(rowIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the service holds this playlist and the row is
				// playable, so they cannot stop another screen's playback.
				case PAUSE_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean serviceOK = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(rowIndex);
						if (serviceOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case STOP_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean serviceOK = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(rowIndex);
						if (serviceOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				// Resets the row's saved progress to 0 in the cache. If the service is on this
				// playlist, playback stops first. The list is redrawn so the row shows the reset.
				case STOP_AND_CLEAR_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean serviceOK = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(rowIndex);
						if (serviceOK) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(rowIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(rowIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes the cached file, through the bound cache service or through a DELETE
				// intent.
				case DELETE_GROUP_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(rowIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent cacheIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the control stub, wires the buttons, sets up the list, restores saved fields and
	 * decides about autoplay before choosing the playlist source. audioService is still null in a
	 * new instance because onStart has not bound yet, so autoplay for a directly built playlist
	 * waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isStartingFromExternal = false;
		boolean gettingTrackInfo;

		View view;
		Intent intent;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132257_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps whatever id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		// Set up the recycler view to display the audio list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must provide R.id.recycler, because the view is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (listeningColor == -1) {
			listeningColor = StationNames.getDefaultIndex(this);
		}

		// Find out if there is any state info we need to restore
		Bundle savedState = savedInstanceState;
		// Restored fields mirror onSaveInstanceState key for key. A parcelled pendingItem or a
		// showing dialog marks a track-info fetch as in progress.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads "AutoPlayTrack"; after recreation the service keeps its own
			// state. A start from the notification sets isStartingFromExternal.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isStartingFromExternal = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launcher start gives true and later plays track 0; a notification start or a
		// rotation gives false.
		autoPlayPending = savedState == null && !isStartingFromExternal;

		// If the manager is already loading or expanding (for example after a rotation), this
		// screen waits for its broadcast instead of starting another job, recomputing
		// expandability only on a fresh start.
		if (!Radio132257_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132257_track_types, R.array.Radio132257_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A pending or shown track-info dialog forces max age 0; otherwise 86400000 is
				// passed as the allowed file age.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_RESOURCE_NAME;
				expander = expander.addTracks(this, R.array.Radio132257_track_files, R.array.Radio132257_track_titles, R.array.Radio132257_track_descriptions, R.array.Radio132257_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132257_track_types, R.array.Radio132257_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio132257_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set the UI volume control to affect our stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * The detail view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its children. Cancelling the progress dialog stops the task and removes the dialog, so
	 * the next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case AUDIO_DETAIL_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case PROGRESS_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share becomes an always-visible action or is removed. The refresh item is kept only when
	 * refreshNeeded. A spinner request recorded before the menu existed is applied now. The
	 * three-argument superclass call finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each added item uses the row index as its id for onContextItemSelected. The ringtone item
	 * also requires phone service, matching the check in setTrackAsRingtoneType.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int rowIndex) {
		if (playlist != null && playlist.isValidIndex(rowIndex)) {
			AudioItem item = playlist.getItem(rowIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(TRACK_INFO_GROUP_ID, rowIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				contextMenu.add(RINGTONE_GROUP_ID, rowIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(NOTIFICATION_SOUND_GROUP_ID, rowIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(ALARM_SOUND_GROUP_ID, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(SHARE_GROUP_ID, rowIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reload content ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any info fetch so its callback does not show dialogs after destruction. Unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share text comes from the service when it is active: its title, unless that is the "no
	 * track" placeholder, plus the URI for remote items. Otherwise it comes from the playlist's
	 * current item, with the station name as the last fallback. The shuffle items leave result
	 * false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem current = playlist.getCurrentItem();
							nowPlaying = buildNowPlayingText(current);
						}
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, listeningColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			// Saves the list position first, then re-expands the playlist from the resource
			// arrays.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Stores the list position and playback state on every pause, for refreshPlaylistAdapter to
	 * restore.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the detail dialog, each section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when the value is non-empty. For the progress dialog, the
	 * fetch matching the item type starts, and with no pending item the dialog is dismissed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case AUDIO_DETAIL_DIALOG_ID:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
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
							// Posted so it runs after the dialog is laid out, reapplying the
							// offset captured by onSaveInstanceState.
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
				break;
			// Live streams query the server's status through StreamInfoTask, but only for a URL
			// that differs from lastHtml; otherwise the dialog shows the item fields alone. Assets
			// are read through an AssetFileDescriptor, and anything else is fetched by URL.
			case PROGRESS_DIALOG_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtmlContent(item.uri)) {
							// Live stream: fetch the stream's status from the server in the background
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {
								@Override
								public void onInfoReady(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						return;
					}
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// Runs on the task's thread, so the dialog work is posted to the main
							// handler.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);
										// An empty tag title falls back to the item title; album,
										// artist and year are shown as returned.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(AUDIO_DETAIL_DIALOG_ID);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}
					UrlInfoTask uriTask = new UrlInfoTask(listener);
					trackInfoTask = uriTask;
					uriTask.execute(new String[]{item.uri});
					return;
				}
				// Reached when the dialog is prepared with no pending item, for example after a
				// cancelled fetch.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Dismiss the progress dialog
							dismissDialog(PROGRESS_DIALOG_ID);
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * A grant applies the remembered row to the chosen sound type; a denial or an empty result
	 * array does nothing. The pending pair is cleared after every result, including codes that go
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingPermissionSetting, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingPermissionSetting, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingPermissionSetting, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionSetting = -1;
	}

	/**
	 * For expandable playlists the manager's saved status decides the next step: EXPANDED runs a
	 * fresh expansion, SAVED reloads the file with the same 86400000 max age as onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132257_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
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

	/**
	 * Marks that a configuration change is keeping this instance's non-config data.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when non-null, so a restore reads null otherwise. The live
	 * scroll offset is captured only while the detail dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132257_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		return "radio_event";
	}

	/**
	 * Binds with the START action and PLAYER_TYPE 3. All three receivers listen for local
	 * broadcasts only. updatePlaybackUi does nothing until the service is bound, so the first real
	 * refresh comes from onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is busy with the file, cancels the sync task, unbinds,
	 * and unregisters the receivers. Blinking stops with the time view made visible again, because
	 * the blinker may have left it invisible. Cached views are dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio132257_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the text color is passed
	 * through, where -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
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
	 * Negative indices are ignored; a valid row starts playback at that row.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Created on the thread that builds the activity, the main thread here, so posted Runnables
	 * from background callbacks run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles the cache status of every playlist row with the files on disk and with the
	 * player. host must be set before execute because doInBackground reads it. onPostExecute
	 * redraws the list only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio132257 host;

		@Override
		protected final void onPostExecute(Object result) {
			boolean anyChanged = (Boolean) result;
			if (!isCancelled() && anyChanged) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean anyChanged = false;

			// Bring the cache status of every playlist item in line with the files and the player
			if (host.playlist != null && host.audioCacheService != null) {
				boolean keepCachedFiles = CacheSettings.isCachingEnabled();
				boolean autoDownloadItem = CacheSettings.isAutoDownloadEnabled();

				// If audio is running, find the currently playing item (if applicable)
				if (host.audioService != null) {
					boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service is on another playlist, the empty item makes isSameAs fail
					// for every row.
					AudioItem currentPlayingItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = host.playlist.size();
					AudioItem item;
					String filePath;
					boolean sameItem;

					for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); ++itemIndex) {
						item = host.playlist.getItem(itemIndex);
						if (item != null) {
							filePath = item.uri;
							sameItem = item.isSameAs(currentPlayingItem);
							if (host.audioCacheService.containsItem(filePath)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
								boolean testDownloaded = false;

								if (cacheItem.cached) {
									// A cached flag survives only if caching is enabled and the
									// stored file still exists. Example: with caching disabled, an
									// existing file still loses its flag.
									testDownloaded = keepCachedFiles && host.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.filePath))).exists();
									if (!testDownloaded) {
										// The file is gone, so clear the "cached" bit
										host.audioCacheService.setCachedFlag(filePath, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									testDownloaded = keepCachedFiles && host.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.filePath))).exists();
									if (testDownloaded) {
										host.audioCacheService.setCachedFlag(filePath, true);
									} else {
										host.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows are queued again in the cache
								// service. Rows marked playing or streaming that the player is not
								// actually on become STOPPED.
								if (autoDownloadItem && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !sameItem) {
										host.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}
							// The row the player is on gets STREAMING, PLAYING or PAUSED from the
							// live service state, even when the cache service has no record for
							// it.
							if (samePlaylist && sameItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; continue skips rows that needed
					// no change, so anyChanged stays false for them.
					AudioItem item;
					String filePath;
					int playlistSize = host.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); ++itemIndex) {
						item = host.playlist.getItem(itemIndex);
						if (item != null) {
							filePath = item.uri;
							if (host.audioCacheService.containsItem(filePath)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
								boolean testDownloaded;
								if (cacheItem.cached) {
									testDownloaded = keepCachedFiles && host.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.filePath))).exists();
									if (testDownloaded) {
										continue;
									}
									// The file is gone, so clear the "cached" bit
									host.audioCacheService.setCachedFlag(filePath, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									testDownloaded = keepCachedFiles && host.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.filePath))).exists();
									if (testDownloaded) {
										host.audioCacheService.setCachedFlag(filePath, true);
									} else {
										host.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								anyChanged = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it as a Boolean.
			return new Boolean(anyChanged);
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. State changes update
	 * the buttons, the time text and the blinking, and every state change ends with a list redraw
	 * so row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			// See if audio state has changed
			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					default:
						break;
					// Preparing shows the new title, switches to the pause button early and resets
					// the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Playing refreshes through updatePlaybackUi, which restarts the one-second
					// progress polling.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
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
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, the title is blanked unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text; a missing message leaves it as it is.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the local one with
	 * repeat reset to OFF and shuffle kept. NOT_LOADED falls back to expanding from resources.
	 * Among errors, only an expansion error needs the spinner hidden.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the old list. A
				// service with no playlist also counts, and it receives the new one.
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio132257_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Saving right after a load rewrites the file with the modes just applied.
					savePlaylist();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio132257_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed
			} else if ("com.fenvetor.alabama.Radio132257.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						default:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Gets the service from the binder's serviceReference. A service with an empty playlist takes
	 * this one; a service holding the same playlist hands its own instance over, so the activity
	 * and the service share cursor and state. Then the same autoplay rule as
	 * refreshPlaylistAdapter runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay is started here when the playlist was ready before the service
				// connected. Like refreshPlaylistAdapter, this path checks the service's state
				// first.
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Both autoplay flags are cleared after one attempt, so a later reconnect does not
				// start playback again.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * When bound, tells the cache service which index file to use and which prefs file to load if
	 * it has none loaded.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile(CACHE_INDEX_FILENAME);
			audioCacheService.loadIfMissing(CACHE_PREFS_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, so a paused position blinks.
	 * Paused states start it and the other states stop it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, posting itself on the seek bar or
	 * on the time view, and stops as soon as playback is not running. A position of -1 shows as
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Next visibility for the blinker; it alternates on each tick.
	 */
	private boolean blinkVisible = false;
}
