/*
 * A playlist screen for one radio station that lists its tracks in a RecyclerView, runs
 * play/pause/stop through a bound AudioService, and asks Radio132269_PlaylistManager to load,
 * expand or save the playlist. Both services answer through local broadcasts, which the inner
 * receivers turn into playlist replacement and UI updates. onStart binds and registers the
 * receivers and onStop undoes both, so service state is only seen while the screen is started.
 * Auto-play and the track-info fetch span several callbacks: auto-play waits until both playlist
 * and service exist, and the info dialog starts its background fetch from onPrepareDialog.
 * Activity fields hold that state, and onSaveInstanceState/onCreate carry it across restarts.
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
 * Acts as click listener for the media control buttons and receives row clicks and context-menu
 * creation from PlaylistAdapter, so all list and control input ends up in this class.
 */
public class Radio132269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares it; it is only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and the
	 * share actions use it to name the station when no track text is available.
	 */
	int appNameRes = -1;

	// Permission-related
	private int pendingPermissionRequest = -1;
	/**
	 * With the field above, this holds an in-flight ringtone request: the request code (1
	 * ringtone, 2 notification, 3 alarm) and the playlist index of the chosen track. Both are -1
	 * when nothing is pending, and they survive the round trip to the system write-settings screen
	 * (request code 50).
	 */
	private int pendingPermissionType = -1;

	// Player-related
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColors before the controls are tinted; secondaryColor is then
	 * derived from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true in onServiceConnected; bindRequested stops a second bindService
	 * call between the request and that callback. onStop resets both so the next onStart binds
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; nothing in this class changes them after construction.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on each statusBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Runtime data fields
	private boolean playlistExpandable;
	private Playlist playlist;
	private PlaylistLoader trackStore;
	private String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * dialog changes from task callbacks are routed through it.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int lastRotation = -1;
	/**
	 * autoPlayTrack is a track index taken from the launching intent (-1 for none);
	 * autoPlayPending asks for track 0 instead. refreshPlaylistView or onServiceConnected consumes
	 * them once both the playlist and the service are present.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// Saved instance state fields
	AudioItem pendingTrack;
	/**
	 * The running info task, if any. Both the progress-dialog cancel and onDestroy cancel it so
	 * its callback does not reopen dialogs on a dead screen.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under "LastBad7Html"; a live stream whose uri equals this value skips the
	 * stream-info fetch and shows basic info only.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog so a rotation keeps the reading position.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
	 * onPrepareDialog only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;

	// UI
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is available.
	 */
	private boolean refreshProgress;
	/**
	 * Only when this is true does the options menu keep the refresh item; it is set for expandable
	 * playlists and saved across restarts.
	 */
	private boolean needRefresh;
	private View trackInfoView;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Service-related
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean retainedInstance;
	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop, and
	 * the null checks there prevent double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Broadcast transmission
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * tintColor -1 means "use the toolbar theme's text color"; if the theme attribute resolves to
	 * 0, primaryColor keeps its previous value. onCreate calls this with -1 for defaults, and
	 * onToolbarSwatchReady calls it again with the swatch title color once that is known.
	 */
	private void applyToolbarColors(int tintColor)
	{
		if (tintColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = tintColor;
			}
		}
		else
		{
			primaryColor = tintColor;
		}

		// Starts equal to primaryColor so it still has a value when the toolbar theme attribute is
		// missing.
		secondaryColor = primaryColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		// Play/Pause buttons
		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView v1 = (TextView) findViewById(R.id.track_title);

		if (v1 != null)
			v1.setTextColor(primaryColor);

		// Current Time
		TextView v2 = (TextView) findViewById(R.id.time_current);

		if (v2 != null)
			v2.setTextColor(primaryColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);

		if (stopImage != null)
		{
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged, but the title color is still
	 * applied, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor)
	{
		if (swatchRGB != -1)
		{
			toolbarColor = swatchRGB;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchTitleTextColor);
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the "getting track info" progress dialog; other ids
	 * go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// Kept in a field because onPrepareDialog fills its children and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			// Cancelling this dialog aborts the fetch. Fetch results arrive through showTrackInfo
			// or the TrackInfoCallback, which remove this dialog and open dialog 2.
			case 3:
				ProgressDialog dlg = new ProgressDialog(Radio132269.this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog discards the managed dialog, so the next showDialog(3)
							// runs onCreateDialog and onPrepareDialog again, which starts a new
							// fetch.
							removeDialog(3);
						}
					}
				});
				return dlg;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs every time showDialog is called for an id. For dialog 2 it copies the trackInfo* fields
	 * into the views; for dialog 3 it starts the background lookup for pendingTrack, so showing
	 * the progress dialog is what begins the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Fields are copied only while the dialog is meant to be visible; after it has
				// been dismissed the views are left as they are.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

						if (titleText != null)
						{
							// An empty or null title shows the track_has_no_title string, so the
							// title row never appears blank.
							titleText
									.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

						// Each optional section is a heading, a divider line and a text view,
						// shown or hidden together; a null or empty value hides all three with
						// GONE so no space is left.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);

							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);

							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);

							if (artistLine != null)
								artistLine.setVisibility(View.GONE);

							if (artistText != null)
								artistText.setVisibility(View.GONE);
						}

						View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
						View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);

							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);

							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);

							if (albumLine != null)
								albumLine.setVisibility(View.GONE);

							if (albumText != null)
								albumText.setVisibility(View.GONE);
						}

						View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
						View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);

							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);

							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);

							if (yearLine != null)
								yearLine.setVisibility(View.GONE);

							if (yearText != null)
								yearText.setVisibility(View.GONE);
						}

						View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);

							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);

							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);

							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);

							if (shoutcastText != null)
								shoutcastText.setVisibility(View.GONE);
						}

						View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);

							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);

							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posted so the scroll runs after the new description text has
									// been laid out; scrolling immediately could be clamped to the
									// old, shorter content height.
									scrollView.post(new Runnable()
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
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);

							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);

							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Copied to a final local for the callbacks below, because the pendingTrack field
				// may be cleared before they run.
				final AudioItem track = pendingTrack;

				if (track != null)
				{
					// Live streams get ShoutcastInfo from StreamInfoTask unless their uri is null
					// or equals lastBadHtml; in that case basic info is shown straight away with
					// the shared empty ShoutcastInfo.
					if (track.type.isLiveStream())
					{
						if (isDifferentFromLastHtml(track.uri))
						{
							pendingTrack = track;

							StreamInfoTask.Callback streamInfoReady = new StreamInfoTask.Callback()
							{
								@Override
								public void onInfoReady(ShoutcastInfo streamInfo)
								{
									showTrackInfo(track, streamInfo);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReady);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { track.uri });
						}
						else
						{
							// ShoutcastInfo.empty() makes setTrackInfo take its plain branch: the
							// playlist title, no listener statistics.
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					}
					else
					{
						// It is not a stream. Is this an asset?
						pendingTrack = track;

						// Shared by the asset and URL lookups. If the file's metadata has a title,
						// the tag title, artist and year are shown with the playlist description;
						// otherwise it falls back to the same basic view a stream without info
						// gets.
						TrackInfoCallback myListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo urlMetaData)
							{
								// Remove the progress dialog
								trackInfoTask = null;
								pendingTrack = null;

								removeDialog(3);

								// Album and shoutcast text are blanked on this path because file
								// metadata supplies neither.
								if (urlMetaData.title.length() > 0)
								{
									trackInfoTitle = urlMetaData.title;
									trackInfoAlbum = "";
									trackInfoArtist = urlMetaData.artist;
									trackInfoYear = urlMetaData.year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
								else
									showTrackInfo(track, ShoutcastInfo.empty());
							}
						};

						// Bundled assets are opened through the AssetManager and read by
						// AssetInfoTask; every other uri goes to UrlInfoTask as a string.
						if (track.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(myListener);
							trackInfoTask = assetInfoTask;

							try
							{
								String assetPath = track.uri;
								// A non-empty playlist folder is prefixed to the asset name, e.g.
								// folder "music" with uri "a.mp3" opens "music/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;

								if (audioFolder != null && !"".equals(audioFolder))
									assetPath = audioFolder + "/" + assetPath;

								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task state is dropped and
								// basic info is still shown. It is posted so removeDialog(3) and
								// showDialog(2) run after this prepare call has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(track, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask urlInfoTask = new UrlInfoTask(myListener);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[] { track.uri });
						}
					}
				}
				else
				{
					// Nothing left to look up, for example when a restored progress dialog has no
					// saved track, so the progress dialog is removed on the next message-loop
					// pass.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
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
	 * Returns false for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to choose
	 * between fetching stream info and showing basic info.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the task state right away, since it is called from task callbacks and error paths.
	 * The dialog swap is then posted: remove the progress dialog, fill the fields, reset the
	 * scroll to the top and show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Remove the progress dialog
					removeDialog(3);

					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the info fields for the basic or Shoutcast view. With real stream info the title
	 * becomes the playlist title, a blank line and the current song, e.g. "Station" + two
	 * separators + "Song"; the shoutcast text is five lines: status, current/unique listeners,
	 * peak, max and bitrate.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String shoutcastText;

		// Compared by reference, so only null or the shared empty() instance takes the plain
		// branch; any other instance is treated as real stream data.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (shoutcastInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A non-zero status selects the "online" string, zero selects "offline".
			shoutcastText =
					getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
							lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here; only the file-metadata callback in
		// onPrepareDialog fills them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Progress loop: reads the service position, updates the seek bar when present and the time
	 * text, and posts itself again after 1000 ms only while the service is playing, so it stops on
	 * its own after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int pos = audioService.getPosition();

					// A position of -1 means the service has no position; the time then shows
					// "0:00".
					if (pos != -1)
					{
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// The repost goes through the view, so the next tick also runs on the UI
					// thread.
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();

					if (pos != -1)
						setCurrentTimeText(TimeFormatter.format(pos));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the first fully visible row under "listIndex" (0 when none is fully visible) for
	 * refreshPlaylistView to scroll back to, plus the playlist's playback state and current index.
	 * Nothing is written before onCreate has created the layout manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION covers an empty or not yet laid-out list; it becomes 0 so the stored
			// index is always usable by scrollToPosition.
			int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (completelyVisible == RecyclerView.NO_POSITION)
				completelyVisible = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();

				if (ed != null)
				{
					ed.putInt("listIndex", completelyVisible);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before this onPause or
					// refresh step returns.
					ed.commit();
				}
			}
		}
	}

	/**
	 * A separate preferences file from getPreferences; it holds the PLAYLIST_MODE and REPEAT_MODE
	 * choices written by the two mode setters.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle mode is taken from the activity playlist first, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Applies the shuffle mode to both the activity playlist and the service's playlist, since
	 * they can be different objects, then persists it. mode must not be null because mode.name()
	 * is stored; an empty or null toast shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
	 * instead of by setting its playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Produces "radio_event" by lower-casing the activity type and adding the suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the shared helper, checked for "material".
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio132269_activity_title);
	}

	/**
	 * Shows the pause button only when the service is playing this activity's playlist; playback
	 * of another playlist shows the play button here. The buttons are looked up lazily because
	 * they live in the inflated control bar.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingCurrent = playing && isPlayingCurrentPlaylist();

		// Play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The spinner is the refresh item's expanded action view. If the menu is not built yet,
	 * refreshProgress defers the request until onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		}
		else
			refreshProgress = true;
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not start the spinner.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgress = false;
	}

	/**
	 * Setup order: inflate the controls, wire the buttons and list, restore saved state, read the
	 * auto-play extras, then obtain the playlist in one of three ways before ads, rotation and
	 * colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132269_activity_title);

		// The control-bar stub is replaced with radio_controls; an inflated id of -1 (View.NO_ID)
		// lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play, pause and stop buttons all route to this activity's onClick, which branches on
		// the view id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is only replaced when still unset.
		if (appNameRes == -1)
			appNameRes = StationNames.getDefaultIndex(this);

		// Set when track info was shown or being fetched before the restart
		boolean trackInfoPending = false;

		// Restore activity state
		if (savedInstanceState != null)
		{
			// trackInfoPending becomes true if the info dialog was open or a lookup was running;
			// this lowers the playlist max age to 0 further down.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// Keys must match the ones written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null)
				trackInfoPending = true;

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

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play the specified track
		Intent intent = getIntent();
		boolean fromNotification = false;

		// Launch extras are read only on a fresh start, so recreating the activity after rotation
		// does not play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch that did not come from the notification auto-plays track 0 unless
		// AutoPlayTrack names another one.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, this waits for its broadcast; a playlist that can be
		// expanded is loaded asynchronously; otherwise the playlist is built here from the
		// resource arrays.
		if (Radio132269_PlaylistManager.isLoading(Radio132269.this))
		{
			// The service is already loading the playlist. Wait for it to finish
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Radio132269.this, R.array.Radio132269_track_types, R.array.Radio132269_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio132269_PlaylistManager.isExpanding(Radio132269.this))
				showRefreshProgress();
		}
		else if (Playlist.isExpandable(Radio132269.this, R.array.Radio132269_track_types, R.array.Radio132269_track_files))
		{
			needRefresh = true;
			playlistExpandable = true;

			// 86400000 ms is 24 × 60 × 60 × 1000, one day; the value is passed to the manager as
			// MAX_AGE_MILLISECS.
			long maxAgeMillis = 86400000L; // 1 Day

			// A restored info dialog or pending lookup passes 0 instead of one day.
			if (showingTrackInfo || trackInfoPending)
				maxAgeMillis = 0L;

			loadPlaylist(maxAgeMillis);
		}
		else
		{
			// Create a new playlist now synchronously
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio132269.this);
			// Same path, source, repeat mode and id as expandPlaylist uses, so playlists from
			// either route carry the same settings.
			builder.path = "Radio132269/radio_playlist_516169_504518_132269";
			Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio132269_track_files, R.array.Radio132269_track_titles, R.array.Radio132269_track_descriptions, R.array.Radio132269_track_types);
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getPlaylistMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.id = getClass().getName();
			playlist = expander.build();

			// Set up the playlist
			refreshPlaylistView();
			playlistExpandable = false;
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Initialize surface rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// getDefaultDisplay can return null, so the rotation is only recorded when a display
		// exists.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Set default toolbar colors
		applyToolbarColors(-1);
	}

	/**
	 * The share item is forced into the action bar with its icon when shareVisible is true, and
	 * removed otherwise. The refresh item is kept only when needRefresh is true; otherwise
	 * refreshMenuItem is nulled so the spinner helpers skip the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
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

		// A spinner requested before the menu existed (refreshProgress) is started now that the
		// item can be found.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgress)
				showRefreshProgress();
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancelling the info task here stops its callback from calling showDialog or removeDialog
	 * after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handled is false for items the base class should also see: shuffle changes, repeat changes
	 * when no playlist exists, and unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handle item selection
		boolean handled = true;

		switch (menuItem.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding because the new playlist replaces
				// the adapter data, and refreshPlaylistView scrolls back using "listIndex".
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Shuffle changes are applied here but reported as unhandled, so the base class also
			// receives the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat changes are only made with a playlist present; otherwise the item falls
			// through to the base class.
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			// Share text comes first from an active service's now-playing text plus the uri of a
			// remote item, next from the activity playlist's current item, and finally from the
			// station name.
			case R.id.share:
				String msg = "";
				Intent sendIntent = null;

				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();

					// The no_track placeholder is not treated as real now-playing text.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";

						msg += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();

					msg = buildNowPlayingText(currentItem);
				}

				// Reached when there is no active service text and no current playlist item, so
				// the shared message names the station instead.
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, StationNames.getName(this, appNameRes));

				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * Makes the "listening to" text for a track. An empty title falls back to the uri. Otherwise
	 * the non-empty artist, album and year are added in parentheses, separated by ", ", and a
	 * remote item's uri is appended. E.g. title "Song", artist "Band", no album, year "1999"
	 * becomes "Song (Band, 1999)" inside the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem currentItem)
	{
		String nowPlaying = "";

		if (currentItem != null)
		{
			nowPlaying = currentItem.title;

			if (nowPlaying == null || nowPlaying.length() <= 0)
			{
				nowPlaying = currentItem.uri;

				if (nowPlaying == null || nowPlaying.length() <= 0)
					nowPlaying = "";
			}
			else
			{
				String artistAlbumYear;

				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The three branches put ", " only between parts that exist, so no leading or
				// doubled separator appears.
				if (hasArtist || hasAlbum || hasYear)
				{
					artistAlbumYear = nowPlaying + " (";

					if (hasArtist)
					{
						artistAlbumYear += artist;

						if (hasAlbum)
							artistAlbumYear += ", " + album;

						if (hasYear)
							artistAlbumYear += ", " + year;
					}
					else if (hasAlbum)
					{
						artistAlbumYear += album;

						if (hasYear)
							artistAlbumYear += ", " + year;
					}
					else if (hasYear)
					{
						artistAlbumYear += year;
					}

					artistAlbumYear += ")";
				}
				else
					artistAlbumYear = nowPlaying;

				// Append the link when the track points to a web page
				if (currentItem.isRemote())
				{
					// A space separates the uri from any text before it.
					if (artistAlbumYear.length() > 0)
						artistAlbumYear += " ";

					artistAlbumYear += currentItem.uri;
				}

				nowPlaying = artistAlbumYear;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Request codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
	 * TYPE_ALARM (4), with pendingPermissionType as the playlist index. A denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, 1);
				}
				break;

			case 2:
				// notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, 2);
				}
				break;

			case 3:
				// alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared for every request code, whether granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen. resultCode is not used; canWrite is
	 * checked again, and if granted the stored request continues with the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// write settings
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
						requestStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status expands again, a SAVED
	 * status reloads with the one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132269_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The state information is restored in onCreate()
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		Object obj = super.onRetainCustomNonConfigurationInstance();

		return obj;
	}

	/**
	 * Keys mirror the restore block in onCreate. The dialog's scroll offset is read from the live
	 * view only while the dialog is shown; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Reading the live scroll position here keeps it current for the restore in
		// onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, registers the three local receivers for service, ringtone and
	 * playlist broadcasts, then refreshes the controls. onStop reverses each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService so another call before onServiceConnected, such as playTrack,
			// does not bind a second time.
			bindRequested = true;
			Intent bindIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; the null check keeps a second
		// onStart call from registering it again.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the controls up to date with the current service state.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart, and saves the playlist unless the manager is already saving it.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The blinker may have left the time view invisible on its last tick, so it is made
		// visible again when blinking stops.
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable && !Radio132269_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Flags are reset only when a connection was made, so the next onStart binds afresh.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Dropping the cached title view makes updatePlaybackUi reload the now-playing text on the
		// next start, because it only sets the title when this view is null.
		trackTitleView = null;
		progressBar = null;
		// The refresh spinner is stopped and any deferred spinner request is cleared.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Lazily finds the view, and skips the update when the layout has no time view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value, so callers must pass a converted type, not a request code.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Before Android M no runtime write-settings check exists, so the result is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWriteSettings = Settings.System.canWrite(this);
		}

		return hasWriteSettings;
	}

	/**
	 * Reports true unless the telephony service says PHONE_TYPE_NONE; a missing TelephonyManager
	 * also counts as having a radio.
	 */
	private boolean hasCellularRadio()
	{
		boolean hasTelephone = true;
		TelephonyManager teleMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (teleMngr != null && teleMngr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephone = false;
		}

		return hasTelephone;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the cache
	 * service maps the name to a path and the file's existence decides.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult resumes from there. Cancel or
	 * dismissal clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int podcastIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = podcastIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				// showConfirmDialog gives this same listener to both buttons, so the button id
				// decides the outcome.
				switch (paramInt)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermissionIntent.setData(Uri.parse("package:com.fenvetor.alabama"));
						startActivityForResult(writePermissionIntent, 50);
						break;

					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface paramDialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Second step of a ringtone request. Without storage permission it asks for it, showing a
	 * rationale first when Android suggests one, and onRequestPermissionsResult finishes the job
	 * under the same request code. With permission already granted it sets the sound at once and
	 * clears the pending state.
	 */
	private void requestStoragePermissionAndSetRingtone(int requestCode, int podcastIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = podcastIndex;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; the permission is requested once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt)
					{
						switch (paramInt)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest still holds requestCode here, so the
								// result is delivered under 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio132269.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface paramDialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Request codes convert to RingtoneManager types here; the same mapping is
				// repeated in onRequestPermissionsResult.
				case 1:
					setRingtone(podcastIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(podcastIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(podcastIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Answers to the load, expand and save requests from Radio132269_PlaylistManager: a loaded or
	 * expanded playlist becomes the activity's playlist, "not loaded" starts an expansion, and
	 * errors stop the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so "same playlist" is judged
				// against the playlist the screen had before this broadcast.
				final boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Also read before the replacement, so the shuffle choice of the old playlist
				// carries over to the loaded one.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist audioPlaylist = Radio132269_PlaylistManager.getCurrentPlaylist();

				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the track index and the player state between the two playlist instances
					syncPlaylistWithService(playlist);

					// Set up the playlist
					refreshPlaylistView();
					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Do we need to blink the status bar?
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (statusBlinker != null)
								statusBlinker.start();
						}
					}
				}
			}
			else if ("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED, but with no save here; expandPlaylist
				// already asks for SAVE_AFTER_EXPANDING.
				final boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist audioPlaylist = Radio132269_PlaylistManager.getCurrentPlaylist();

				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the track index and the player state between the two playlist instances
					syncPlaylistWithService(playlist);

					// Set up the playlist
					refreshPlaylistView();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hidden even when the manager has no current playlist, so the spinner cannot stay
				// running after an expansion finishes.
				hideRefreshProgress();
			}
			else if ("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is parsed with valueOf, so the extra must be a PlaylistStatus name;
				// only an expansion error changes the UI.
				String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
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

	/**
	 * Makes the activity playlist match what the service is playing, then hands it to the service.
	 * When the service holds a different instance of the same playlist, the playing index is
	 * worked out again against the activity copy. A service playlist for some other playlist ends
	 * the method without any change.
	 */
	private void syncPlaylistWithService(Playlist activityPlaylist)
	{
		if (audioService != null && activityPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// The index is only copied when the instances differ; the playback state is copied
				// either way.
				if (servicePlaylist != activityPlaylist)
				{
					// Only sync when the service's playlist references the same playlist
					if (!servicePlaylist.isSamePlaylist(activityPlaylist))
						return;

					// The service index is trusted only if its item matches the item the service
					// says is current. Otherwise the current item is searched in the activity
					// playlist by item, then by uri; e.g. if the service is on a track now at
					// index 5 of the new list, indexOf returns 5.
					int currentTrack = servicePlaylist.getCurrentIndex();

					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();

						if (currentAudioItem != null)
						{
							currentTrack = activityPlaylist.indexOf(currentAudioItem);

							if (currentTrack == -1)
								currentTrack = activityPlaylist.indexOfUri(currentAudioItem.uri);
						}
						else
							currentTrack = -1;
					}

					// An index that was not found (-1) is not applied, so the activity playlist
					// keeps its own position.
					if (activityPlaylist.isValidIndex(currentTrack))
						activityPlaylist.setCurrentIndex(currentTrack);
				}

				// Transfer the player state to the activity playlist
				activityPlaylist.playbackState = audioService.getState();
			}

			// Also runs when the service has no playlist yet, so the service receives this one and
			// the player type.
			audioService.setPlaylist(activityPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * statusText also records the title for onSaveInstanceState, so it survives recreation even
	 * without the view.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Uses the same file name as loadPlaylist and expandPlaylist, so all three work on one saved
	 * file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132269.PlaylistManager.action.SAVE", null, this, Radio132269_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132269_playlist.json");
		Radio132269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The answer is handled in PlaylistManagerReceiver: PLAYLIST_LOADED adopts the manager's
	 * playlist and PLAYLIST_NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132269.PlaylistManager.action.LOAD", null, Radio132269.this, Radio132269_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132269_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays in the manager service and shows
	 * the spinner. PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again, as does onStop.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132269.PlaylistManager.action.EXPAND", null, Radio132269.this.getApplicationContext(), Radio132269_PlaylistManager.class);
		// The manager is seeded with a playlist that has the same path, source, modes and id as
		// the synchronous build in onCreate, but without tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio132269.this);
		expander.path = "Radio132269/radio_playlist_516169_504518_132269";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio132269_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132269_track_files);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132269_track_titles);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132269_track_descriptions);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132269_track_types);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132269_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shown after startService; if the menu does not exist yet the request is deferred through
		// refreshProgress.
		showRefreshProgress();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use and swapping its
	 * data later, then restores the scroll position and carries out any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132269));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// "listIndex" is written by savePlaylistState; 0 when never saved.
			int scrollTrack = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollTrack);
		}

		// Without a bound service the auto-play fields stay set, and onServiceConnected consumes
		// them later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

				// Plays only when the service is stopped, or is paused on another playlist (&&
				// binds before ||). E.g. AutoPlayTrack 2 with the service paused on this same
				// playlist: nothing plays, but the flags are still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !autoPlay)
					playTrack(autoPlayTrack);

				// Cleared whether or not playback started, so a launch auto-plays at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped() || (audioService.isPaused() && !autoPlay)))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on
	 * external storage and with what the service is playing; onPostExecute redraws the list if any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every step reads the activity's playlist and services
		 * through it.
		 */
		Radio132269 activity;

		@Override
		protected final Object doInBackground(Object[] data)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activityPlaylist != null && activity.audioCacheService != null)
			{
				final boolean syncWithExternalStorage = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean itemInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in for its
					// current item, so the current-item checks below compare against it.
					AudioItem currentAudioItem = (itemInPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(currentAudioItem);

							if (activity.audioCacheService.containsItem(audioUri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(audioUri);

								// A record flagged cached loses the flag when caching is disabled
								// or its file no longer exists.
								if (item.cached)
								{
									// Make sure the file referenced by the cache item still exists in External Storage
									if (!(syncWithExternalStorage && activity.cachedFileExists(item.filePath)))
									{
										activity.audioCacheService.setCachedFlag(audioUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record without the cached flag gets the flag if
									// its file exists with caching on; otherwise it goes back to
									// NONE.
									if (syncWithExternalStorage && activity.cachedFileExists(item.filePath))
										activity.audioCacheService.setCachedFlag(audioUri, true);
									else
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState currentStatus = item.state;

								// With auto-download on, QUEUED items are queued again, but only
								// if they are downloadable and not live streams.
								if (autoDownload && currentStatus == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) && (!itemInPlaylist || !itemIsCurrent))
								{
									// A record still showing PLAYING or STREAMING for an item the
									// service is not playing from this playlist is marked STOPPED.
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING while the
							// service plays, or PAUSED while paused; a stopped service leaves it
							// alone.
							if (itemInPlaylist && itemIsCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState playerState;

									if (activity.audioService.isStreaming())
										playerState = CacheItem.CacheState.STREAMING;
									else
										playerState = CacheItem.CacheState.PLAYING;

									activity.audioCacheService.setStatus(audioUri, playerState);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; each continue skips a
					// record that needs no change, so changed is set only after a write.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioUri = audioItem.uri;

							if (activity.audioCacheService.containsItem(audioUri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(audioUri);

								if (item.cached)
								{
									if (syncWithExternalStorage && activity.cachedFileExists(item.filePath))
										continue;

									activity.audioCacheService.setCachedFlag(audioUri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (syncWithExternalStorage && activity.cachedFileExists(item.filePath))
										activity.audioCacheService.setCachedFlag(audioUri, true);
									else
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			// Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws the list only when a record changed and the task was not cancelled, and only
			// while the RecyclerView exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				// Refresh the track titles
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Moves this playlist to index, pushes it to the service with auto-start off, and sends the
	 * play action with that track index. If the service is not bound, it binds with the same
	 * intent so onServiceConnected can update the controls.
	 */
	private void playTrack(int index)
	{
		// Set playlist position
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem audioItem = null;
		// recyclerView is set in onCreate, so it is non-null here; the item comes from the adapter
		// so it matches the row on screen.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(index);

		// No service reference means no play request is sent, although the playlist index has
		// already moved.
		if (audioItem != null && audioService != null)
		{
			// Make sure the playlist is up to date
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio132269.this, audioService.getClass());
			intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);

			startService(intent);
			
			// Forget the track title; the service broadcasts the new one
			trackTitleView = null;

			// When already bound, the UI is refreshed right away instead of waiting for the
			// connection callback.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. An active service gets its title
	 * (reloaded only if the title view was dropped), its current time and the progress loop; an
	 * inactive one shows "0:00". The play/pause buttons follow the service's playing state.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();

				if (pos != -1)
					setCurrentTimeText(TimeFormatter.format(pos));
				else
					setCurrentTimeText("0:00");

				// Starts the one-second progress loop, which stops itself once playback ends.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * False when either side is missing; otherwise the playlist's isSamePlaylist decides.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Service broadcasts change this screen only while the service is playing this activity's
	 * playlist; broadcasts about any other playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// This check comes before the action switch, so errors and title changes from other
			// playlists are also ignored.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateStr = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name, since valueOf throws for anything
				// else.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);

				switch (playerState)
				{
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						// Blinking marks a paused state only, so it stops and the time becomes
						// visible again once playback runs.
						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// While preparing, the pause button is already shown and the time and progress
					// are reset, so the previous track's position is not displayed.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText()); // Set the track name in the bottom toolbar.

						updatePlayPauseButtons(true); // Show the Pause button.

						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Paused: the play button comes back and the time starts blinking until play
					// or stop.
					case Paused:
						updatePlayPauseButtons(false);

						if (statusBlinker != null)
							statusBlinker.start();
						break;

					// The seek bar is looked up here because onStop drops the cached reference.
					case Stopped:
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);

						if (progressBar != null)
							progressBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (statusBlinker != null && currentTimeView != null)
						{
							statusBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
				}
				
				// Every state change redraws the list so the row play-state indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
			{
				int pos;

				if (progressBar != null)
				{
					// A missing extra reads as position 0 and shows "0:00"; the seek bar is only
					// updated when one is cached.
					pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing title shows the no_track placeholder. While the service is
				// stopped, a title arriving when a real title is shown blanks the bar instead, the
				// same as the Stopped state does.
				String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action))
			{
				// Error text replaces the track title; a missing message leaves the title as it
				// is.
				String title = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");

				if (title != null)
					setTrackTitle(title);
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
	 * Once bound: refresh the controls, blink if paused on this playlist, share one playlist
	 * object with the service where possible, then run the same auto-play rules as
	 * refreshPlaylistView.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder b = (ServiceBinder) binder;
			// The binder carries a reference to the service object itself, so calls go straight to
			// its methods, not through intents.
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;

			// Update the play/pause buttons and other media controls
			updatePlaybackUi();

			// Start the blinking status if audio is paused
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (statusBlinker != null)
						statusBlinker.start();
				}
			}

			// Update the Playlist with the track meta-data fetched by the audio service
			if (playlist != null && audioService != null)
			{
				// A non-empty service playlist that is the same playlist replaces the activity's
				// copy, so the list shows the service's object and any data it has added.
				// Otherwise the activity playlist is pushed to the service.
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// These are the same autoplay rules as in refreshPlaylistView, for when the
				// service connects after the playlist is ready. As there, playback starts only if
				// the service is stopped, or is paused on another playlist.
				if (autoPlayTrack >= 0)
				{
					boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !autoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !autoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect this sets the cache service's current file and asks it to load the station's
	 * cache file if it is missing; on disconnect it clears the bound flag and trackStore.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Radio132269_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			trackStore = null;
		}
	};

	/**
	 * OK and Cancel share okListener, so callers must switch on the button id; cancelListener
	 * covers back or outside-touch dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Media control click handlers
	@Override
	public void onClick(View view)
	{
		// Dispatches by view id: play, pause and stop go to the service as intents; previous and
		// next use the service when it plays this playlist and otherwise just move the local
		// index; the two indicators cycle shuffle and repeat modes.
		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Make sure the playlist is up to date
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Set the track index
				int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

				// The play intent names the playlist's current index, or 0 with no playlist, so
				// resuming starts from the highlighted row.
				intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
				
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// With the service on another playlist, previous/next only move this playlist's index
			// and redraw the list; nothing starts playing.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or a null mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Each tick hides or shows the current-time view, alternating through blinkOn. Wherever it is
	 * stopped, the time view is made visible again because the last tick may have hidden it.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Each entry uses the row position as its item id and an action-specific group id, which
	 * onContextItemSelected switches on. Invalid positions get no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Only a row with an item offers Track info; a null item just gets the generic
				// header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone is offered only on devices with a cellular radio; notification
			// and alarm sounds need only their flags.
			if (ringtoneAllowed && hasCellularRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row click plays that row.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the row position assigned in onCreateItemContextMenu, and the group id picks
	 * the action. An id of -1 did not come from this menu and goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Setting pendingTrack and showing dialog 3 is enough, because onPrepareDialog starts
			// the lookup for pendingTrack.
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						boolean isStream = audioItem.type.isLiveStream();
						this.pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			// Ringtone, notification and alarm requests pass through up to three steps:
			// write-settings permission, then storage permission, then setRingtone. Each step
			// resumes from its own callback using the pending request fields.
			case 1: // Ringtone
				if (!ringtoneAllowed)
					break;

				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
				return true;

			case 2: // Notification sound
				if (!notificationAllowed)
					break;

				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
				return true;

			case 3: // Alarm sound
				if (!alarmAllowed)
					break;

				if (canWriteSettings())
					requestStoragePermissionAndSetRingtone(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
				return true;

			case 4: // Share
			{
				if (!shareAllowed)
					break;

				Intent sendIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						String msg = buildNowPlayingText(audioItem);

						if (msg.length() == 0)
							msg = getString(R.string.listening_to, StationNames.getName(this, appNameRes));

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (sendIntent != null)
				{
					startActivity(sendIntent);
					return true;
				}

				break;
			}

			// Downloads a downloadable, non-stream item and attaches a PendingIntent that later
			// plays it, carrying its index, the playlist id, the manager's action prefix, the
			// title and a PendingIntent that reloads the saved playlist.
			case 11: // Download and play when finished
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code; Intent equality ignores
						// extras, so reusing a code could let a later download's intent replace an
						// earlier one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132269_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);

						Intent loadIntent = Radio132269_PlaylistManager.createLoadIntent(this, "Radio132269_playlist.json");
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null)
						{
							// Calls the cache service directly when it is bound, and otherwise
							// sends the same request to it as a DOWNLOAD intent.
							if (audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Queues the download without auto-play, directly or through a DOWNLOAD intent as
			// above.
			case 12: // Cache track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;

			// Needs a bound cache service; without one the action is skipped.
			case 13: // Delete track file
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						audioCacheService.deleteFile(audioItem.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15: // Play track
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop only act when the row is the current item of the playlist the service
			// is playing; otherwise the item falls through.
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (same)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (same)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			// Resetting the playing track also stops playback before its stored progress is
			// zeroed. For other tracks only the stored progress is zeroed, which needs a bound
			// cache service. The list is redrawn so the row shows the reset.
			case 18: // Reset playback position
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (same)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);

						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Removes the cached file record, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: // Delete track record
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * podcastIndex is a playlist index and ringtoneType a RingtoneManager type. External storage
	 * must be mounted, the index valid and the item not a live stream; a phone ringtone also needs
	 * a cellular radio. If so, SetRingtoneService gets the item, the playlist folder and the type;
	 * every failure shows a toast.
	 */
	private void setRingtone(int podcastIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(podcastIndex))
				{
					audioItem = playlist.getItem(podcastIndex);
				}

				if (audioItem != null)
				{
					boolean isStream = audioItem.type.isLiveStream();

					if (!isStream)
					{
						// Notification and alarm sounds are allowed on devices without a radio;
						// only the phone ringtone is refused there.
						if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else
					{
						String typeString = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeString = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}
}
