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

public class Radio132271 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; only isParentReachable uses it, passing this activity and the
	 * string material.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Station index used for the fallback share text; -1 means unresolved, and onCreate fills it
	 * from StationNames.getDefaultIndex.
	 */
	int defaultIconRes = -1;

	/**
	 * Context-menu group ids: onContextItemSelected switches on the group id to choose the action,
	 * while the item id of the same entry carries the track position, so these values only need to
	 * differ from each other.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFY_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int INFO_MENU_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CACHE_MENU_GROUP = 12;
	private static final int CANCEL_MENU_GROUP = 13;
	private static final int PLAY_TRACK_GROUP = 14;
	private static final int PLAY_SELECTED_GROUP = 15;
	private static final int PAUSE_TRACK_GROUP = 16;
	private static final int STOP_TRACK_GROUP = 17;
	private static final int RESET_TRACK_GROUP = 18;
	private static final int DELETE_DOWNLOAD_GROUP = 19;

	/**
	 * Permission codes serve twice: as the pending action remembered in pendingPermissionCode and
	 * as the requestCode given to requestPermissions, so onRequestPermissionsResult can map the
	 * answer back to ringtone, notification or alarm.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 1;
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_EXTERNAL = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM_EXTERNAL = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume or
	 * drop the pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; preparing the
	 * progress dialog is what starts an info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age when asking the
	 * playlist manager to load the saved file.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	/**
	 * Saved-playlist file name sent with every load, save and expand request to the playlist
	 * manager.
	 */
	private static final String PLAYLIST_FILENAME = "Radio132271_playlist.json";
	/**
	 * Path given to each PlaylistExpander built here, both for the direct build in onCreate and
	 * for the template in expandPlaylist.
	 */
	private static final String PLAYLIST_BASE_URI = "Radio132271/radio_playlist_516169_504518_132271";

	/**
	 * Action code and track index waiting on a permission answer; -1 in either means nothing is
	 * pending, and the grant, denial, cancel and completion paths reset both to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart; the intents and service fields set in this class
	 * use the literal player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until built in onCreate or delivered by the playlist manager; onServiceConnected swaps
	 * in the service's own instance when both describe the same playlist, so index and state
	 * changes are shared.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, saved across restarts and compared with the no_track
	 * string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private Toast toast = null;

	private int toolbarColor;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by audioServiceConnection; onStop unbinds without clearing it and onDestroy nulls it, so
	 * a non-null value does not by itself mean the service is bound.
	 */
	private AudioService audioService;

	/**
	 * Set only by cacheServiceConnection; the cache paths check it for null and, for downloads,
	 * queueing and deletes, fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheSession;

	/**
	 * Track requested by the launching intent's AutoPlayTrack extra, read only on a fresh create;
	 * -1 means none, and it is reset to -1 as soon as auto-play has been considered.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Switches for the ringtone, notification, alarm and share context-menu entries;
	 * onContextItemSelected checks them again, so a disabled entry does nothing even if selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action entirely.
	 */
	private boolean shareMenuVisible = true;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheTask;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True for a fresh launch that did not come from a notification; asks for track 0 to start
	 * once both playlist and service are known, and is cleared after that attempt.
	 */
	private boolean playOnStart;

	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists, and
	 * saved across restarts.
	 */
	private boolean needRefreshAction;

	/**
	 * Asks Radio132271_PlaylistManager to read PLAYLIST_FILENAME, passing maxAgeMillis as the
	 * allowed age of the saved file; the outcome arrives later as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132271.PlaylistManager.action.LOAD",
				null, this, Radio132271_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Track-info dialog state kept in fields so onSaveInstanceState can persist it and
	 * onPrepareDialog can rebuild the view from it after a restart.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showing the progress dialog and cleared when a
	 * result, cancellation or failure arrives. A non-null value is saved so the fetch restarts
	 * after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status fetch returned null; hasChangedHtml compares
	 * against it so that stream is not queried again.
	 */
	volatile String lastBadHtml;

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call and swapping
	 * the playlist in afterwards, then restores the saved scroll row and runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio132271));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is the row written by savePreferences, so the list reopens at the first fully
		// visible row from last time.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int first = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}

		// Auto-play runs here only when the service is already connected; otherwise
		// onServiceConnected applies the same rules when it arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on some other
				// playlist. Example: AutoPlayTrack 2 with the service paused on this same playlist
				// leaves it paused, but the request is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared after the first attempt so later playlist reloads do not restart playback.
			playOnStart = false;
		}
	}

	/**
	 * Negative positions are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Finishes an info fetch: clears the task and pending item first, so a later save does not
	 * restart the fetch, then on the main-thread handler replaces the progress dialog with the
	 * filled info dialog scrolled to the top.
	 */
	private void showTrackInfoDialog(final AudioItem item,
			final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the cached progress dialog so the next showDialog builds
					// a new one and onPrepareDialog starts a fresh fetch.
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields from the item and the optional stream status. With a song title, the
	 * title becomes the item title, a blank line, then the song; example: item Jazz FM and song So
	 * What give Jazz FM, an empty line, So What. Artist, album and year are always cleared, so
	 * their sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The empty-info sentinel is compared by identity; it and null both yield a plain title
		// and no stream section.
		if (info != null && info != ShoutcastInfo.empty()) {
			String ls = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + ls + ls
						+ info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Stream section lines: online or offline, current and unique listeners, peak,
			// maximum, then bitrate; a status of 0 reads as offline.
			trackInfoShoutcast = "";
			trackInfoShoutcast += (info.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ ls;
			trackInfoShoutcast += getString(
					R.string.metadata_current_listeners,
					info.currentListeners,
					info.uniqueListeners) + ls;
			trackInfoShoutcast += getString(
					R.string.metadata_peak_listeners, info.peakListeners)
					+ ls;
			trackInfoShoutcast += getString(
					R.string.metadata_max_listeners, info.maxListeners)
					+ ls;
			trackInfoShoutcast += getString(
					R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Reconciles the cache service's entries with the playlist off the main thread and returns
	 * whether any entry changed. The activity field must be set before execute, since every value
	 * is read through it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio132271 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist current = activity.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is touched and false is
			// returned.
			if (current != null && activity.audioCacheService != null) {
				boolean keepCachedFiles = CacheSettings.isCachingEnabled();
				boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

				// With the audio service connected, the loop also rewrites playing, streaming and
				// paused states so that only the track the service is on shows them.
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, currentItem is the empty item, and the
					// playingThisPlaylist checks below keep every track of this list from being
					// treated as current.
					AudioItem currentItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean currentTrack = track.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								// Cached-flag rules: cached with the file kept and present stays
								// as is; cached otherwise loses the flag; DOWNLOADED with the file
								// kept and present becomes cached; DOWNLOADED otherwise goes back
								// to NONE.
								if (cacheItem.cached) {
									if (!(keepCachedFiles
											&& activity.cachedFileExists(cacheItem.filePath))) {
										// Cached flag is set, but the file is not kept, so clear the flag.
										activity.audioCacheService
												.setCachedFlag(uri,
														false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles
											&& activity.cachedFileExists(cacheItem.filePath)) {
										// Move download to cache.
										activity.audioCacheService
												.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// state comes from the cacheItem fetched before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are handed back to the download queue only when
								// auto-download is on and the track is downloadable and not a live
								// stream.
								if (downloadQueuedFiles
										&& state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(
												track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentTrack)) {
									// A PLAYING or STREAMING entry left on a track the service is
									// not currently on becomes STOPPED.
									activity.audioCacheService.setStatus(
											uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; any other service state leaves the
							// entry as it is.
							if (playingThisPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setStatus(
														uri,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setStatus(
													uri,
													CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached-flag rules apply; continue skips
					// entries that need no change, so changed is set only after a setter ran.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								if (cacheItem.cached) {
									if (keepCachedFiles
											&& activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService
											.setCachedFlag(uri,
													false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFiles
											&& activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService
												.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService
												.setStatus(uri,
														CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean b = (Boolean) o;
			if (!isCancelled() && b && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when there is no cache service or the name is null or empty; otherwise checks the file
	 * at the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service holds a different
	 * playlist, the method returns without changing it; if it holds another instance of the same
	 * playlist, the current index and playback state are carried over first.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (current != newPlaylist) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept when it still points at the service's current item;
					// otherwise the item is looked up in the new list by equality, then by URI.
					// Example: old index -1 while the service plays item X, found at position 5 of
					// the new list, gives index 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An unresolved index of -1 leaves newPlaylist's own index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Each playback path in this class sets the service's player type to the same literal
			// 3.
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when both exist and the service's playlist matches this one by isSamePlaylist; the
	 * button updates and every AudioServiceReceiver broadcast are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Publishes the playlist through the manager's static setter before starting the SAVE request,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132271.PlaylistManager.action.SAVE",
				null, this, Radio132271_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio132271_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the row's context menu: the group id names the action and the item id is the row
	 * position. Track info is offered only for a real item, and the ringtone entry only on devices
	 * with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selected = playlist.getItem(position);
			if (selected != null) {
				menu.setHeaderTitle(selected.title);
				menu.add(INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFY_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context-menu choice. An item id of -1 goes to the base class; a disabled
	 * ringtone, notification, alarm or share entry breaks out to the final return true, so each
	 * known group is consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		} else {
			Intent intent;
			switch (item.getGroupId()) {
				// pendingItem must be set before showDialog, because onPrepareDialog for the
				// progress dialog reads it to start the fetch.
				case INFO_MENU_GROUP:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(menuId);
						if (selected != null) {
							selected.type.isLiveStream();
							pendingItem = selected;
							showDialog(DIALOG_PROGRESS);
						}
					}
					return true;
				// Without write-settings access the action is parked in the pending fields and
				// resumed from onActivityResult after the system screen returns.
				case RINGTONE_MENU_GROUP:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL, menuId);
						}
						return true;
					}
					break;
				case NOTIFY_MENU_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_EXTERNAL, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_EXTERNAL, menuId);
						}
						return true;
					}
					break;
				case ALARM_MENU_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_ALARM_EXTERNAL, menuId);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_EXTERNAL, menuId);
						}
						return true;
					}
					break;
				case SHARE_MENU_GROUP:
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(menuId);
							if (selected != null) {
								// Share text for the chosen row, falling back to the station name
								// when it comes back empty.
								String elementText = buildNowPlayingText(selected);
								if (elementText.length() == 0) {
									elementText = getString(R.string.listening_to,
											StationNames.getName(this, defaultIconRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, elementText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						return true;
					}
					break;
				// Downloads the track and lets the cache service start playback afterwards by
				// firing a PendingIntent for AudioService's PLAY action, carrying the track index,
				// player type, playlist id, manager prefix, title and a nested PendingIntent that
				// reloads the playlist file.
				case DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(menuId);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct, since one with the same code and a matching intent would
							// be reused.
							int requestCode = IdGenerator.next();
							Playlist current = playlist;
							String title = selected.title;
							Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", menuId);
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
							if (current != null) {
								playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
										current.id);
							}
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
									Radio132271_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
							}
							Intent loadIntent = Radio132271_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								// Uses the bound cache service when available; otherwise starts
								// AudioCacheService with a DOWNLOAD intent flagged to autoplay
								// through the same PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(selected.uri, false, true, service);
								} else {
									intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvetor.alabama.extra.FROM_URI",
											selected.uri);
									intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
									intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
											service);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				// Queues a plain download without playback, through the bound service or a
				// DOWNLOAD intent with AUTOPLAY false; live streams and non-downloadable items are
				// ignored.
				case CACHE_MENU_GROUP:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(menuId);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(selected.uri);
								return true;
							}
							intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selected.uri);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					return true;
				// Cancelling needs the bound cache service; unlike download and delete it has no
				// intent path.
				case CANCEL_MENU_GROUP:
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = playlist.getItem(menuId);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
							return true;
						}
					}
					return true;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; other rows are consumed without effect.
				case PAUSE_TRACK_GROUP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
					return true;
				case STOP_TRACK_GROUP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
					return true;
				// Rewinds the row: stops playback if it is the service's current track of this
				// playlist, zeroes its stored progress in the cache, and redraws the list when
				// either happened.
				case RESET_TRACK_GROUP: {
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(menuId);
						if (playingThisPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
						}
						boolean cacheChanged = playingThisPlaylist;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(menuId), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Deletes the downloaded file through the bound cache service or a DELETE intent.
				case DELETE_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(menuId);
						if (selected != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(selected.uri);
							} else {
								intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					return true;
				case PLAY_SELECTED_GROUP:
				case PLAY_TRACK_GROUP:
					playTrack(menuId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Makes track i current, hands the playlist to the service and sends PLAY with the index. The
	 * item is read from the adapter, so without an adapter or a service nothing starts beyond
	 * setting the index.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter plat = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = plat != null ? (AudioItem) plat.getItem(i) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping the title view reference makes updatePlaybackUi fetch the now-playing text
			// again on its next call.
			trackTitle = null;
			// serviceBound can be false while audioService is still set, since onStop unbinds
			// without clearing it; the play intent then doubles as the bind intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	int displayRotation = -1;

	/**
	 * Shows share as a permanent action or removes it, and keeps refresh only when
	 * needRefreshAction is set; refreshMenuItem is stored so progress requested earlier can be
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
		if (shareMenuVisible) {
			MenuItem mi = paramMenu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			paramMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
	}

	/**
	 * An item not marked handled here is offered to the base class, and the result is true if
	 * either side handled it. The shuffle items change the mode but leave bool false, so they also
	 * reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		boolean bool = false;
		switch (paramMenuItem.getItemId()) {
		case R.id.refresh: {
			// Saves the scroll row first, then re-runs expansion of the resource arrays; the new
			// list arrives as PLAYLIST_EXPANDED.
			savePreferences();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			bool = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			bool = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				bool = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				bool = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				bool = true;
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent localIntent2 = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(localIntent2);
			}
			bool = true;
			break;
		}
		// Prefers the service's now-playing text when it is active, ignoring the no_track
		// placeholder and appending the URI for remote tracks; otherwise describes this playlist's
		// current item, and falls back to the station name.
		case R.id.share: {
			// Build the now-playing text
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					shareText += (shareText.length() > 0) ? " " : "";
					shareText += currentTrack.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						StationNames.getName(this, defaultIconRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			bool = true;
			break;
		}
		}
		if (!bool && !super.onOptionsItemSelected(paramMenuItem)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu) {
		return super.onPrepareOptionsMenu(paramMenu);
	}

	/**
	 * Builds the screen: inflates the controls, wires buttons and list, restores track-info and
	 * menu state, reads launch extras, then either waits on a load already running, asks the
	 * manager to load, or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132271_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			// setInflatedId(-1) lets the inflated controls keep the id from their own layout.
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(-1);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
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

		// A RecyclerView needs a LayoutManager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must provide R.id.recycler, since the view is dereferenced here without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIconRes == -1) {
			defaultIconRes = StationNames.getDefaultIndex(this);
		}

		// True when the track info dialog was showing or being fetched before a restart.
		boolean restoringTrackInfo = false;
		// After recreation the info dialog counts as restoring when it was showing or a fetch was
		// pending, which changes the age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh create, so a rotation does not
			// replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Fresh launches not coming from a notification ask for track 0 once playlist and service
		// are both ready.
		boolean playOnNewPlaylist = !fromNotification && savedInstanceState == null;
		playOnStart = playOnNewPlaylist;

		// A load already in progress reports through PlaylistManagerReceiver once onStart
		// registers it, so only the menu flags are set here.
		if (Radio132271_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Default the flag if we don't have a state bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio132271_track_types,
						R.array.Radio132271_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio132271_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio132271_track_types,
					R.array.Radio132271_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normal creates allow a saved file up to one day old; restoring track info passes
				// 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_BASE_URI;
				Playlist.PlaylistExpander withTracks = expander.addTracks(this,
						R.array.Radio132271_track_files,
						R.array.Radio132271_track_titles,
						R.array.Radio132271_track_descriptions,
						R.array.Radio132271_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time, kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the control colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Formats an item for the listening_to string: title, then album, artist and year in brackets
	 * joined by commas, then the URI for remote items. Example: title Blue, album Kind, year 1959,
	 * no artist gives Blue (Kind, 1959). Without a title the URI alone is used; a null item gives
	 * an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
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
	 * Play sends the playlist's current index, or 0 with no playlist; previous and next go to the
	 * service when it plays this playlist, and otherwise only move this playlist's index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle based on the mode getPlaylistMode
				// reports.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; closing the dialog either way clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			return builder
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
					}).create();
		}
		case DIALOG_PROGRESS: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog so the next
			// request builds a fresh one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			return pd;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Cancels any running info fetch and forgets the pending item and service reference before
	 * teardown.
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
	 * Saves the scroll row and playback info each time the screen pauses, and ends any
	 * retained-instance handover.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * Refreshes a dialog before each showing. For the info dialog each optional section is shown
	 * with its heading and divider only when its text is non-empty. For the progress dialog this
	 * is where the fetch for pendingItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			// A null or empty title falls back to the track_has_no_title string.
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
			}

			View w = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (w != null) {
					w.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (w != null) {
					w.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			w = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (w != null) {
					w.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (w != null) {
					w.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			w = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (w != null) {
					w.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (w != null) {
					w.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			w = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (w != null) {
					w.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (w != null) {
					w.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			w = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (w != null) {
					w.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out,
						// restoring the position saved before a restart.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (w != null) {
					w.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;
		}

		case DIALOG_PROGRESS: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query the stream status page unless that URI failed last time, in
				// which case the dialog opens at once with empty info; a null result records the
				// URI in lastBadHtml.
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
							@Override
							public void onInfoReady(ShoutcastInfo info) {
								if (info == null) {
									// Remember the failing status page so it is not fetched again.
									lastBadHtml = item.uri;
								}
								showTrackInfoDialog(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						break;
					}
					showTrackInfoDialog(item, ShoutcastInfo.empty());
					break;
				}
				pendingItem = item;
				StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
					@Override
					public void onInfoReady(ShoutcastInfo info) {
						showTrackInfoDialog(item, info);
					}
				};
				// Asset items open a file descriptor under the playlist folder; example: folder
				// music and URI a.mp3 give music/a.mp3, while a null or empty folder uses the URI
				// alone. Other items go to UrlInfoTask.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String fullPath = folder != null
								&& !"".equals(folder) ? folder
										+ "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
						break;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									setTrackInfo(item, null);
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						break;
					}
				}
				UrlInfoTask task = new UrlInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				break;
			}
			// With nothing pending, such as a progress dialog restored without an item, the dialog
			// is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed one; before any failure every
	 * non-null URI passes.
	 */
	private boolean hasChangedHtml(String htmlPlaylistUrl) {
		return htmlPlaylistUrl != null && !htmlPlaylistUrl.equals(lastBadHtml);
	}

	/**
	 * Back from the system write-settings screen: a granted permission resumes the parked ringtone
	 * action, a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For expandable playlists, picks up the manager's last result after returning: an expanded
	 * list is expanded again, a saved one is reloaded with a one-day age limit, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132271_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track-info and menu state under the keys onCreate reads back, so any key change must
	 * be made in both places. The dialog scroll offset is captured only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo && trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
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

	/**
	 * Binds AudioService unless already bound or binding, registers the audio, ringtone and
	 * playlist-manager receivers on the local broadcast manager, then refreshes the controls. Each
	 * receiver is created only when its field is null, which onStop ensures.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.alabama.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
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
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: stops the paused blink, saves an expandable playlist unless the manager is
	 * busy, cancels cache reconciliation, unbinds, unregisters and nulls the receivers, and drops
	 * view references so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();

		if (playlistExpandable && !Radio132271_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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

		// Clearing trackTitle also makes the next updatePlaybackUi reload the now-playing text.
		trackTitle = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playback state name and current index, in this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if (e != null) {
					e.putInt("listIndex", listIndex);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the mode to the service and to this playlist, stores its name under REPEAT_MODE in
	 * the shared audio preferences, and shows msg only when non-empty; the options menu passes
	 * null, so it shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("REPEAT_MODE",
						mode.name());
				e.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be a different
	 * instance, then stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE",
						mode.name());
				e.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Current shuffle mode, taken from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			Playlist p = playlist;
			if (p != null) {
				return p.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Preferences file holding the repeat and shuffle settings, separate from the getPreferences
	 * file used by savePreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A primary of -1 means no colour was found, so the controls bar background is left as it is;
	 * secondary always goes on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondary);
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
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132271_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Colours the play, pause and stop buttons and the title and time text. -1 derives the text
	 * colour of the toolbar theme; if that theme is missing, primaryColor keeps its previous
	 * value, initially the one set at its declaration. secondaryColor is computed as a tint of it
	 * but not applied to these views.
	 */
	private void applyToolbarTheme(int theme) {
		if (theme == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = theme;
			}
		} else {
			primaryColor = theme;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils
				.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Yields radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reuses one Toast so a new message replaces the text of the previous one instead of queueing
	 * behind it.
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
	 * Expands the refresh action view as a progress indicator; before the menu exists the request
	 * is remembered in startProgressWhenReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. A template without
	 * tracks, carrying path, modes and owner, is published first through the static setter; the
	 * manager saves the result itself and reports PLAYLIST_EXPANDED, and progress shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132271.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio132271_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_BASE_URI;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio132271_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio132271_track_files);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio132271_track_titles);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio132271_track_descriptions);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio132271_track_types);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Parks the action and track, then asks the user; OK opens the system write-settings screen
	 * for this package with WRITE_SETTINGS_REQUEST, while any other answer or a cancel clears the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(final int actionCode, final int trackIndex) {
		pendingPermissionCode = actionCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvetor.alabama"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Parks the action and track, then checks storage permission: if missing, shows a rationale or
	 * requests it directly with the action code as request code; if granted, sets the sound now
	 * and clears the pending fields.
	 */
	private void setRingtoneWithPermission(final int actionCode, final int trackIndex) {
		pendingPermissionCode = actionCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio132271.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio132271.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						actionCode);
			}
		} else {
			// Permission has already been granted
			switch (actionCode) {
				case PERMISSION_REQUEST_WRITE_EXTERNAL:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_NOTIFICATION_EXTERNAL:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_ALARM_EXTERNAL:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String question,
			DialogInterface.OnClickListener choiceListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(android.R.string.ok, choiceListener)
			.setNegativeButton(android.R.string.cancel, choiceListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps the request code back to a ringtone type and sets it for pendingTrackIndex if granted;
	 * an empty grantResults means the request was cancelled. The pending fields are cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_NOTIFICATION_EXTERNAL: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_ALARM_EXTERNAL: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sends the track to SetRingtoneService only after these checks pass: external storage
	 * mounted, a playlist, a valid index, not a live stream, and for ringtones a telephony device.
	 * Each failing check shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeString;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeString = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		return getString(typeString);
	}

	/**
	 * Write-settings access is a runtime grant only from API 23 (M); earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Treats a missing TelephonyManager as a phone; PHONE_TYPE_NONE marks a device without voice
	 * telephony.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows pause in place of play only when playing is true and the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();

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
	 * Syncs the controls with the service when it is on this playlist: the title when the view
	 * reference was cleared, elapsed time with -1 shown as 0:00, and a one-second progressUpdater
	 * tick while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitle == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Zeroes the seek bar and time text; seekBar is looked up here when missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Starts the paused blink of the time text; stopBlinking ends it and leaves the text visible.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the bound service. After refreshing the controls, it adopts the service's instance
	 * when both hold the same non-empty playlist, or installs this playlist when the service has
	 * none, then runs the pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder)
					.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist p2 = audioService.getPlaylist();
				if (p2 != null && p2.size() != 0) {
					if (playlist.isSamePlaylist(p2)) {
						playlist = p2;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p2);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Follows the auto-play rules in refreshPlaylistView, including the stopped or
				// paused check. Whichever side arrives second starts playback, and clearing both
				// flags stops the other side from starting it again.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnStart = false;
					return;
				}
				if (playOnStart) {
					if (mayPlay) {
						playTrack(0);
					}
					playOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, passes audio_cache.dat to setCurrentFile and
	 * Radio132271_cache.dat to loadIfMissing; disconnecting clears the bound flag and
	 * cacheSession.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing(
					"Radio132271_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	/**
	 * Each tick shows or hides the time text and flips blinkVisible, so the text alternates while
	 * paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitle;
	private SeekBar seekBar;

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's static
	 * playlist with repeat OFF and the shuffle mode getPlaylistMode reported beforehand, sync it
	 * into the service and redraw; LOADED also saves it back, EXPANDED ends the refresh progress.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the field changes, because isSamePlaylist must compare with the
				// old playlist; the service is updated when it has no playlist or is on this one.
				boolean changeAudioPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					changeAudioPlaylist = true;
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in place, so its shuffle mode carries over.
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist p = Radio132271_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (changeAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean changeAudioPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					changeAudioPlaylist = true;
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist p = Radio132271_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (changeAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only an expansion error ends the refresh progress; load and save errors
					// leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.fenvetor.alabama.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts in the controls, ignoring all of them unless the service is on
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows pause and the title and resets progress; Stopped resets and
					// blanks the title unless it already reads no_track; Playing refreshes
					// everything; Paused shows play and starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Redraws the rows after any state change so their shown states follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Positions go to the seek bar when it has been looked up, and always to the time
				// text.
				if (seekBar != null) {
					int progress = intent.getIntExtra(
						"com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra(
						"com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; with the service stopped, a non-empty text is
				// blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.fenvetor.alabama.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				// Error messages replace the title line.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Polls the service position once a second while playing, rescheduling through the seek bar
	 * when known and otherwise through the time view; a position of -1 shows 0:00. seekBar is
	 * assigned only by resetProgress and cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater,
							1000L);
				}
			}
		}
	};

}
