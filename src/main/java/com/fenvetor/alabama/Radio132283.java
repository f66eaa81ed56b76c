/*
 * Drives a radio-style audio screen. It shows a playlist in a RecyclerView, binds to AudioService
 * for playback, and mirrors the service's state in the play, pause, stop, title and time controls.
 * The playlist is either built from resource arrays or, when expandable, loaded, expanded and
 * saved through Radio132283_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver,
 * replace the shared playlist field and pass it back to the service. The service binding and three
 * local broadcast receivers are set up in onStart and torn down in onStop, so UI updates flow only
 * while the screen is started. Context-menu actions set tracks as ringtone, notification or alarm
 * sounds after a write-settings and storage permission chain, share track text, or open a
 * track-info dialog that background info tasks fill in.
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
 * Implements the click, item-click and context-menu callbacks itself, so refreshPlaylistView
 * passes this activity to the adapter three times, once as each listener.
 */
public class Radio132283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Ids passed to showDialog. onCreateDialog and onPrepareDialog branch on them: the progress
    * dialog comes first, and the info dialog follows once data arrives.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult acts only on results that
    * carry this value.
    */
   private static final int REQUEST_GET_WRITE_SETTINGS_PERMISSION = 50;

   /**
    * Group ids for context-menu entries. The menu item id carries the track index, so
    * onContextItemSelected uses the group to tell the actions apart.
    */
   private static final int GROUP_RINGTONE = 1;
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;

   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be navigated
    * to.
    */
   private static AndromoActivity.ActivityHelper parentChecker;
   private static boolean enabled;

   static {
      enabled = true;
      parentChecker = new AndromoActivity.ActivityHelper();
   }

   /**
    * Background color from the toolbar palette, stored by onToolbarSwatchReady when one is
    * supplied.
    */
   private int swatchColor;

   /**
    * Index into StationNames, used for share text when nothing better is available. -1 means
    * unset, and onCreate replaces it with the default index.
    */
   int fallbackLabel = -1;

   /**
    * Remember a sound request while the user is away in a permission dialog or the settings
    * screen. Both are -1 when no request is pending, and onActivityResult retries only when both
    * are set.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Last text shown as the track title. It is saved in the instance state so onCreate can restore
    * it, and it is compared with the no_track string before titles are cleared.
    */
   private String statusText;

   private LocalBroadcastManager broadcastManager;

   /**
    * Set from the binder when the service connects and cleared in onDestroy; most playback paths
    * check it for null before use.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;

   protected LinearLayoutManager layoutManager;

   private Playlist playlist;
   protected RecyclerView recycler;
   /**
    * serviceBound is true only while a connection is live. bindRequested stops onStart from
    * binding a second time while a bind is in flight, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;

   private boolean bindRequested = false;
   private boolean cacheBound;

   /**
    * Refresh action from the options menu, or null when the menu has no refresh item or is not
    * built yet.
    */
   private MenuItem refreshItem;
   /**
    * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
    * starts the animation then.
    */
   private boolean refreshSpinning;
   /**
    * Whether the menu keeps the refresh action; it is set true only for expandable playlists.
    */
   private boolean needRefresh;

   private PlaylistLoader pendingLoader;
   private CacheSyncTask cacheSyncTask;

   /**
    * These views are looked up on first use and cached. onStop nulls the title view and seek bar,
    * and playTrack nulls the title view so the next sync reads the now-playing text again.
    */
   private TextView trackTitleView, timeCurrentView;
   private SeekBar seekBar;
   private ImageButton playButton, pauseButton, stopButton;

   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * Colors applied to the player controls; applyToolbarColors replaces both with values taken
    * from the theme.
    */
   private int controlsColor = 0xDFFFFFFF;
   private int toolbarColor = 0xDFFFFFFF;

   /**
    * Flags that gate the context-menu sound and share entries; onContextItemSelected checks them
    * again before acting.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * Decides whether the share action is pinned to the action bar or removed from the menu.
    */
   private boolean shareVisible = true;

   /**
    * Tells the blink runnable whether its next tick shows or hides the time text.
    */
   private boolean blinkOn = false;

   /**
    * Created on the thread that builds the activity, so runnables posted to it run on that thread
    * whichever thread posted them.
    */
   private final Handler handler = new Handler();

   private boolean playlistExpandable;              // Indicates if the playlist source offers an ability to expand.

   private boolean retainingConfig;                 // If true, the activity instance's state is being retained during a configuration change.

   private boolean autoPlayOnLoad;                  // If true, the activity will start playback once the playlist and the audio service are ready.
   /**
    * Track requested through the AutoPlayTrack extra; -1 means none. It takes priority over
    * autoPlayOnLoad and is cleared once acted on.
    */
   private int autoPlayIndex = -1;

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through a reference; the cast expects the bound service
         // to return a ServiceBinder.
         Radio132283.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         Radio132283.this.serviceBound = true;
         // The controls are synced before the playlist checks so the buttons match the service as
         // soon as it connects, and a paused service starts the time blinking.
         syncPlayerUi();
         if (Radio132283.this.audioService != null && isPlaybackOfPlaylist() && Radio132283.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // A service playlist is adopted only when it is non-empty and the same playlist as ours,
         // so both sides share one instance and one current index. A missing or empty service
         // playlist is given ours instead; a different non-empty playlist is left in place.
         if (Radio132283.this.playlist != null && Radio132283.this.audioService != null) {
            Playlist p = Radio132283.this.audioService.getPlaylist();
            if (p != null && p.size() != 0) {
               if (Radio132283.this.playlist.isSamePlaylist(p)) {
                  // Reuse the audio service's instance of our playlist.
                  Radio132283.this.playlist = p;

                  Radio132283.this.audioService.playerType = 3;
                  Radio132283.this.audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(p);
               }
            }
            else {
               Radio132283.this.audioService.setPlaylist(Radio132283.this.playlist);
               Radio132283.this.audioService.playerType = 3;
               Radio132283.this.audioService.setAutoStart(false);
            }

            // Because && binds tighter than ||, a service paused on another playlist counts as
            // idle, but a service paused on this playlist does not. Example: paused on ours gives
            // serviceIdle false, so playback is not restarted and resuming is left to the user.
            boolean isCurrentPlaylist = Radio132283.this.playlist.isSamePlaylist(Radio132283.this.audioService.getPlaylist());
            boolean serviceIdle = Radio132283.this.audioService.isStopped() || Radio132283.this.audioService.isPaused() && !isCurrentPlaylist;
            // An explicit track takes priority over general autoplay. Both flags are cleared
            // whether or not playback started, so a later reconnection does not start playback
            // again.
            if (Radio132283.this.autoPlayIndex >= 0) {
               // Explicit autoplay request
               if (serviceIdle)
                  playTrack(autoPlayIndex);
               Radio132283.this.autoPlayIndex = -1;
               Radio132283.this.autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
               // General autoplay:  go from track 0.
               if (serviceIdle)
                  playTrack(0);
               Radio132283.this.autoPlayOnLoad = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Radio132283.this.serviceBound = false;
      }
   };

   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // Once connected, the cache service is pointed at its data file and told to load the
         // activity's cache file only if that file is missing.
         Radio132283.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         Radio132283.this.cacheBound = true;

         Radio132283.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Radio132283.this.audioCacheService.loadIfMissing("Radio132283_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Radio132283.this.cacheBound = false;

         // Drops the pending playlist loader together with the connection.
         pendingLoader = null;
      }
   };

   // Toggles the visibility of the current time while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick flips blinkOn, so the time text alternates between visible and invisible;
         // stopBlinking makes it visible again.
         if (Radio132283.this.timeCurrentView != null) {
            Radio132283.this.timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            Radio132283.this.blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Shows pause and hides play only when playing is true and the service's playlist is ours;
    * every other case shows play. The buttons are looked up on first use because the controls are
    * inflated from a stub.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && isPlaybackOfPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Updates the seek bar and time text from the service position, then reposts itself every 1000
    * ms while the service is playing, so it stops by itself after a pause or stop. A position of
    * -1 is shown as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000);
            }
            else {
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(this, 1000);
            }
         }
      }
   };

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is delegated to the shared helper, passing the material style name.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      // Label reported to analytics as the activity type.
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio132283_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Creates a default string indicating what the user is listening to.
    * @param   item  The audio item being listened to.
    * @return  The "listening to" string.
    */
   private String describeItem(AudioItem item) {
      // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999); a remote
      // item then gets a space and its URI appended. With no title only the URI is used. A null
      // item leaves the text empty before it is wrapped in the listening_to string.
      String text = "";                // Initialize the string under construction to empty.

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            // Have a title; we'll construct the description string from the metadata.
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            boolean gotInfo = hasAlbum || hasArtist || hasYear;
            if (gotInfo) {
               text = title + " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               }
               else if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }
               }
               else if (hasYear) {
                  text += year;
               }
               text += ")";
            }
            else {
               text = title;
            }
            if (item.isRemote()) {
               // Also append the URL.
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }

         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               // Have just a URL.
               text = item.uri;
            }
         }
      }

      // Construct a "listening to" string from the default.
      text = getString(R.string.listening_to, text);

      return text;
   }

   /**
    * Asks for permission to save a file to external storage, or sets the sound if it was already granted.
    */
   private void requestSoundPermission(int requestCode, int trackIndex) {
      // Save request params in case the user has to go off to the settings.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Request codes 1, 2 and 3 mean ringtone, notification and alarm; the same codes return in
      // onRequestPermissionsResult, which finishes the job after the system prompt. When a
      // rationale is due, our own dialog explains first and asks only on OK; negative or cancel
      // clears the pending request.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Need to show the user a dialog asking for permission.
            String msg = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {

                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored pendingRequestCode rather than the parameter, because
                        // the dialog outlives this call.
                        ActivityCompat.requestPermissions(Radio132283.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // The user has decided file saving is not so important, after all.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
               }

            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // The user has decided file saving is not so important, after all.
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            showPermissionDialog(msg, clickListener, cancelListener);
         }
         else {
            // Can ask the user directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // We already have permission.
         switch (requestCode) {
            // Permission is already held, so the sound is set now and the pending request is
            // cleared, since no callback will follow.
            case 1:
               setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         // File save permission request complete.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Loads the playlist through the playlist manager.
    * @param maxAgeInMS   The maximum age in milliseconds of the playlist file we're loading.
    */
   private void loadPlaylist(long maxAgeInMS) {
      // The playlist manager service reads the saved JSON file, and its PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED broadcast is handled by PlaylistManagerReceiver. maxAgeInMS bounds how
      // old the file may be; onCreate passes 0 while a track-info dialog is showing or being
      // fetched.
      Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132283.PlaylistManager.action.LOAD", null, Radio132283.this, Radio132283_PlaylistManager.class);
      loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132283_playlist.json");
      loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
      startService(loadIntent);
   }

   /**
    * Contents of the track-info dialog, kept in fields so onSaveInstanceState can store them and
    * onPrepareDialog can rebuild the view after recreation.
    */
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * True while the info dialog is up; both its OK button and cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the description. It is read when state is saved and restored by a scroll
    * posted after layout.
    */
   int infoScrollY;
   private View trackInfoView;

   /**
    * The item whose info is being fetched and the task fetching it. Both are null when no fetch is
    * pending, and a non-null pendingItem is saved so a recreated activity starts the fetch again.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;

   /**
    * Compared with item URIs by isNewBadHtml and carried through saved state; volatile makes a
    * write from any thread visible to the others.
    */
   volatile String lastBadHtml;

   /**
    * Shows track info in the dialog.
    * @param item  The playlist item whose info we're displaying.
    * @param info  The Shoutcast info for the item, or null if none.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // Clearing the pending fields first marks the fetch as finished, so a later cancel of the
      // progress dialog finds no task to cancel.
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {

               // The pending dialog wants to go away.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               // For streams with real metadata, the now-playing song is shown under the station
               // title after a blank line, and a block of status, listener counts and bitrate is
               // built. Otherwise only the item title is shown. Artist, album and year are cleared
               // so values from an earlier track do not linger.
               String shoutcast = "";
               if (info != null && info != ShoutcastInfo.empty()) {
                  String newline = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0)
                     infoTitle = item.title + newline + newline + info.getSongTitle();
                  else
                     infoTitle = item.title;

                  // A nonzero status is shown as online, and zero as offline.
                  String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  shoutcast = status + newline
                          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                          + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                          + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                          + getString(R.string.metadata_bitrate, info.bitrate);
               }
               else {
                  infoTitle = item.title;
               }

               infoShoutcast = shoutcast;
               infoArtist = "";
               infoAlbum = "";
               infoYear = "";
               infoDescription = item.description;
               infoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Shows a dialog with the specified message.
    * @param msg     The message to display.
    * @param clickListener The dialog button click listener.
    * @param cancelListener The dialog cancel listener.
    */
   private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener, which switches on which button was pressed. Dismissing
      // with back or an outside touch goes to the separate cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   // True if the URL differs from the last one that returned bad HTML.
   private boolean isNewBadHtml(String url) {
      // Example: with lastBadHtml null, any non-null URL counts as new, and a null URL never does.
      return url != null && !url.equals(lastBadHtml);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the write-settings screen is handled here. Returning with access granted re-enters
      // requestSoundPermission for the storage step; returning without it drops the pending
      // request. Every result still goes on to the superclass.
      if (requestCode == REQUEST_GET_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            // Redo the ringtone set.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else {
            // User didn't give us permission.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Local broadcasts from the audio, ringtone and playlist services are registered through
      // this manager in onStart.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio132283_activity_title);

      // Inflate the controls into the ViewStub.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      // The controls layout is inflated into the stub. setInflatedId(-1) leaves the inflated root
      // with its own layout id; an empty inflation collapses the stub.
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(-1);
         final View inflatedLayout = controlsStub.inflate();

         // Collapse the ViewStub if nothing was inflated.
         if (inflatedLayout == null)
            controlsStub.setVisibility(View.GONE);
      }

      // Listeners are attached once here, and updatePlayPauseButtons later reuses the same cached
      // buttons.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null) {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      recycler = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
      // change.
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (fallbackLabel == -1)
         fallbackLabel = StationNames.getDefaultIndex(this);

      // Set when a saved instance had a fetch in progress; this forces a fresh playlist load
      // below.
      boolean gettingTrackInfo = false;

      // The keys read here must match the ones written in onSaveInstanceState.
      if (savedInstanceState != null) {
         // Restore state from a saved instance.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingTrackInfo = true;
         infoTitle = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist = savedInstanceState.getString("TrackInfoArtist");
         infoYear = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
            setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Set up auto-play.
      Intent thisIntent = getIntent();
      // fromNotification suppresses only the general autoplay. AutoPlayTrack is read on every
      // fresh start.
      boolean fromNotification = false;
      if (thisIntent != null) {
         // Get the autoplay track, if any, from the calling activity.
         autoPlayIndex = savedInstanceState == null ? thisIntent.getIntExtra("AutoPlayTrack", -1) : -1;
         // This flag tells us if we're being activated from a notification.
         fromNotification = thisIntent.getBooleanExtra("fromNotification", false);
      }
      // Autoplay on load only when starting fresh, and not from a notification.
      autoPlayOnLoad = (savedInstanceState == null && !fromNotification);

      // While the manager is already expanding, no new load is started. The expandable flag is
      // recomputed only on a fresh start, and the refresh animation resumes if a load is still
      // running.
      if (!Radio132283_PlaylistManager.isExpanding(this)) {
         // We're not working on expanding the playlist currently, so get ready for normal execution.

         playlistExpandable = Playlist.isExpandable(this, R.array.Radio132283_track_types, R.array.Radio132283_track_files);

         if (playlistExpandable) {
            needRefresh = true;

            // Force a fresh load if track info is showing or being fetched; else accept a playlist up to a day old.
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
         }
         else {
            // The playlist isn't expandable.

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The playlist is built here from the resource arrays of files, titles, descriptions
            // and types and shown at once, without the playlist manager. getPlaylistMode falls
            // back to sequential this early, because no playlist or service is set yet.
            expander.path = "Radio132283/radio_playlist_516169_504518_132283";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio132283_track_files, R.array.Radio132283_track_titles, R.array.Radio132283_track_descriptions, R.array.Radio132283_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            // Records this class as the playlist's owner.
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      }
      else {
         // We're already working on expanding the playlist before this activity was [re-]created.

         if (savedInstanceState == null) {
            // needRefresh is restored from saved state when recreating, so it is only recomputed
            // on a fresh start.
            playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Radio132283_track_types, R.array.Radio132283_track_files);
         }

         if (Radio132283_PlaylistManager.isLoading(this))
            startRefreshAnimation();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load content ad if appropriate.
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // Records the display rotation at creation; the field stays -1 when no display is available.
      if (display != null)
         displayRotation = display.getRotation();

      applyToolbarColors(-1);                // Use the theme's default toolbar text color.
   }


   /**
    * Reconciles cache records with the files on disk and with the service's playback state off the
    * main thread, then refreshes the list if anything changed. It reaches the playlist and
    * services through the activity field, which must be set before execute. onStop cancels the
    * task, and the loops stop early once it is cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio132283 activity;

      @Override
      protected final Object doInBackground(Object[] objects) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;

         if (currentPlaylist != null && activity.audioCacheService != null) {

            // The caching settings are read once per run, so every item is judged by the same
            // values.
            boolean cacheEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, items are compared with an empty item,
               // so none of them counts as current.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int sz = activity.playlist.size();
               for (int i = 0; i < sz && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String uri = item.uri;
                  boolean isCurrentItem = item.isSameAs(currentItem);

                  if (activity.audioCacheService.containsItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                     // Remove references to cached files if they've been deleted
                     if (cacheItem.cached) {
                        if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                           activity.audioCacheService.setCachedFlag(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // The download was complete.
                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                           activity.audioCacheService.setCachedFlag(uri, true);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        changed = true;
                     }

                     // Queued items are sent to download when auto-download is on, skipping live
                     // streams and items that can't be downloaded. An item still marked PLAYING or
                     // STREAMING that is no longer the service's current track is marked STOPPED.
                     CacheItem.CacheState cacheState = cacheItem.state;
                     if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           activity.audioCacheService.queueDownload(item.uri);
                     }
                     else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current track takes the service's state: STREAMING or PLAYING while
                  // playing, and PAUSED when paused. A stopped service leaves the record unchanged
                  // and does not set changed.
                  if (isCurrentPlaylist && isCurrentItem) {
                     // Mirror the audio service's state for the current track.
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming())
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                     }
                     else {
                        if (!activity.audioService.isPaused())
                           continue;
                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                     }
                     changed = true;
                  }
               }
            }
            else {
               // Without a service only the file checks run. No item can be current, so playback
               // states are left untouched.
               int sz = activity.playlist.size();
               for (int i = 0; i < sz && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;

                  String uri = item.uri;

                  if (activity.audioCacheService.containsItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                     // Remove references to cached files if they've been deleted
                     if (cacheItem.cached) {
                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                           continue;
                        activity.audioCacheService.setCachedFlag(uri, false);
                     }
                     else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                           activity.audioCacheService.setCachedFlag(uri, true);
                        else
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                     }
                     changed = true;
                  }
               }
            }

         }
         else if (activity.playlist != null) {
            AudioCacheService ac = activity.audioCacheService;
         }

         // The boxed result is unboxed in onPostExecute.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;

         // Skipped after cancellation, so the list of a stopped activity is not notified.
         if (!isCancelled() && changed && activity.recycler != null) {
            // There are changes to report in the playlist.
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private boolean isCachedFileAvailable(String fileName) {
      // Example: a null or empty name, or no cache service, returns false without touching the
      // disk. Otherwise the service maps the name to a path, and the file must exist there.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Sets an item as a sound.
    *
    * @param index The index of the selected item.
    * @param type  The sound type:  one of {@link android.media.RingtoneManager#TYPE_RINGTONE},
    *              {@link android.media.RingtoneManager#TYPE_NOTIFICATION},
    *              or {@link android.media.RingtoneManager#TYPE_ALARM}.
    */
   private void setItemAsSound(int index, int type) {

      // Make sure we have external storage to write to.
      String state = Environment.getExternalStorageState();
      // The checks run in order: storage mounted, playlist present, index valid, item not a live
      // stream, and phone service for ringtones. Each failure shows a toast and stops. The work
      // itself is started in SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
      if (Environment.MEDIA_MOUNTED.equals(state)) {

         Playlist selector = playlist;
         if (selector != null) {
            // Get the selected item.
            AudioItem item = (selector.isValidIndex(index) ? selector.getItem(index) : null);
            if (item != null) {
               // A live stream can't be made a sound.
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Check the phone service, if we're setting a ringtone.
               boolean phoneService = hasPhoneService();
               if (!phoneService && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // Ask the service to do the work.
               Intent ringtoneIntent = new Intent(Radio132283.this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", selector.folder);
               ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringtoneIntent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(Radio132283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(Radio132283.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dialog;
      switch (id) {
         // The dialog framework builds this once per id, and onPrepareDialog refills it each time
         // it is shown. OK and cancel both clear showingTrackInfo, so a later state save does not
         // reopen it.
         case DIALOG_TRACK_INFO:
            // Inflate the track info view.
            trackInfoView = LayoutInflater.from(Radio132283.this).inflate(R.layout.audio_track_info, null);

            // Set up the dialog for display.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                         Radio132283.this.showingTrackInfo = false;
                      }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                         Radio132283.this.showingTrackInfo = false;
                      }
                   }).create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog prog = new ProgressDialog(this);
            prog.setMessage(getString(R.string.getting_track_info));
            prog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running info task and forgets the item.
            // removeDialog then discards the cached dialog instance.
            prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = prog;
            break;

         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When sharing is visible, the share item is pinned to the action bar with its icon;
      // otherwise it is removed.
      if (shareVisible) {
         // Show the "share" item on the action bar.
         MenuItem share = menu.findItem(R.id.share);
         if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         // The share option is disabled, remove it from the menu.
         menu.removeItem(R.id.share);
      }


      // Track whether the menu needs a refresh action.
      if (this.needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);

         // An animation requested before the menu existed starts now that refreshItem is
         // available.
         if (refreshSpinning) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }


   @Override
   public void onDelayedAdLoad() {
      // After the base class handles the delayed ad event, the content ad slot is loaded again.
      super.onDelayedAdLoad();

      // Load content ad if appropriate.
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Cancels any running info fetch, then forgets the pending item and the service reference
      // before the base class tears the activity down.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      Playlist.ShuffleMode mode = null;
      Playlist.RepeatMode rmode = null;
      boolean handled = false;

      // Stop is sent to the service as a stop intent. The shuffle items only record a mode,
      // applied after the switch, and leave handled false, so the superclass still sees them. The
      // repeat items take effect only when a playlist exists.
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            break;

         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               rmode = Playlist.RepeatMode.OFF;
               setRepeatMode(rmode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               rmode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(rmode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               rmode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(rmode, null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // Refresh saves the list position and player state, then asks the playlist manager to
            // expand the playlist again.
            savePlayerState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.share: {
            String what = "";

            // While the service is active, the share text is its now-playing text, skipped when it
            // equals the no_track placeholder, plus the URI of a remote current item. Otherwise
            // the playlist's current item is described, and the station name is the last fallback.
            if (audioService != null && audioService.isActive()) {
               // Share the now playing text.
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  what = getString(R.string.listening_to, trackTitle);
               }

               AudioItem tracked = audioService.getCurrentItem();
               if (tracked != null && tracked.isRemote()) {
                  if (what.length() > 0) {
                     // There's already a title, need to separate with a space.
                     what += " ";
                  }
                  what += tracked.uri;
               }
            }
            else {
               // Get the currently selected item, if any.
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  what = describeItem(playlist.getCurrentItem());
               }
            }

            // If we don't have anything to share, use the station name.
            if (what.length() == 0) {
               what = getString(R.string.listening_to, StationNames.getName(this, fallbackLabel));
            }

            // Sent as a plain-text ACTION_SEND intent, so the user picks the target app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, what);
            startActivity(intent);
            handled = true;
            break;
         }
      }
      if (mode != null) {
         setPlaylistMode(mode, null);
      }

      // Items left unhandled, including the shuffle choices, return whatever the superclass
      // reports.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saving here keeps the list position and current track if the process is later killed.
      // retainingConfig is cleared, so only a retain request that arrives after this pause marks a
      // configuration change.
      savePlayerState();

      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Fill in the track info view
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            // Title
            TextView subview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (subview != null)
               subview.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));

            // Artist
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            subview = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
               if (header != null)
                  header.setVisibility(View.VISIBLE);
               if (divider != null)
                  divider.setVisibility(View.VISIBLE);
               if (subview != null) {
                  subview.setText(infoArtist);
                  subview.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (header != null)
                  header.setVisibility(View.GONE);
               if (divider != null)
                  divider.setVisibility(View.GONE);
               if (subview != null)
                  subview.setVisibility(View.GONE);
            }

            // Album
            header = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            subview = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
               if (header != null)
                  header.setVisibility(View.VISIBLE);
               if (divider != null)
                  divider.setVisibility(View.VISIBLE);
               if (subview != null) {
                  subview.setText(infoAlbum);
                  subview.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (header != null)
                  header.setVisibility(View.GONE);
               if (divider != null)
                  divider.setVisibility(View.GONE);
               if (subview != null)
                  subview.setVisibility(View.GONE);
            }

            // Year
            header = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            subview = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
               if (header != null)
                  header.setVisibility(View.VISIBLE);
               if (divider != null)
                  divider.setVisibility(View.VISIBLE);
               if (subview != null) {
                  subview.setText(infoYear);
                  subview.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (header != null)
                  header.setVisibility(View.GONE);
               if (divider != null)
                  divider.setVisibility(View.GONE);
               if (subview != null)
                  subview.setVisibility(View.GONE);
            }

            // Shoutcast metadata
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            subview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
               if (header != null)
                  header.setVisibility(View.VISIBLE);
               if (divider != null)
                  divider.setVisibility(View.VISIBLE);
               if (subview != null) {
                  subview.setText(infoShoutcast);
                  subview.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (header != null)
                  header.setVisibility(View.GONE);
               if (divider != null)
                  divider.setVisibility(View.GONE);
               if (subview != null)
                  subview.setVisibility(View.GONE);
            }

            // Description
            header = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            subview = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
               if (header != null)
                  header.setVisibility(View.VISIBLE);
               if (divider != null)
                  divider.setVisibility(View.VISIBLE);
               if (subview != null) {
                  subview.setText(infoDescription);
                  subview.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after layout has measured the description.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, infoScrollY);   // Restore a starting Y scroll amount.
                        }
                     });
                  }
               }
            }
            else {
               if (header != null)
                  header.setVisibility(View.GONE);
               if (divider != null)
                  divider.setVisibility(View.GONE);
               if (subview != null)
                  subview.setVisibility(View.GONE);
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // The progress dialog starts the fetch for pendingItem. A live stream is queried for
         // stream info only while isNewBadHtml accepts its URI, and is otherwise shown with empty
         // info. Assets are read through a file descriptor and other items through their URL.
         // Every path ends by showing DIALOG_TRACK_INFO or removing the progress dialog.
         final AudioItem item = pendingItem;
         if (item != null) {

            if (item.type.isLiveStream()) {
               if (isNewBadHtml(item.uri)) {
                  // Assigned again so pendingItem still names the item if state is saved while the
                  // task runs.
                  pendingItem = item;

                  StreamInfoTask.Callback streamListener = new StreamInfoTask.Callback() {
                     @Override
                     public void onInfoReady(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                     }
                  };

                  StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                  pendingTask = streamTask;
                  streamTask.execute(item.uri);
                  return;
               }

               showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            pendingItem = item;

            // Get the track info before displaying the dialog.
            TrackInfoListener infoListener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                  pendingTask = null;
                  pendingItem = null;
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        infoTitle = title != null && title.length() > 0 ? title : item.title;
                        infoAlbum = album;
                        infoArtist = artist;
                        infoYear = year;
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  });
               }
            };

            if (item.isAsset()) {
               // A local resource.

               AssetInfoTask assetTask = new AssetInfoTask(infoListener);
               pendingTask = assetTask;

               try {
                  String url = item.uri;

                  // An audio source may be stored in an asset subdirectory.  If it is, prepend the subdirectory path.
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder music and URI song.mp3 open music/song.mp3 from the assets; a
                  // null or empty folder uses the URI alone.
                  if (folder != null && !"".equals(folder)) {
                     url = folder + "/" + url;
                  }

                  assetTask.execute(getAssets().openFd(url));
               }
               catch (IOException e) {
                  // If the asset can't be opened, the dialog still appears with the playlist's own
                  // title and description.
                  e.printStackTrace();

                  pendingTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           // Fall back to the basic info from the playlist.
                           showTrackInfo(item, null);
                        }
                     });
                  }
               }
               return;
            }

            // A URL.
            UrlInfoTask urlTask = new UrlInfoTask(infoListener);
            pendingTask = urlTask;
            urlTask.execute(item.uri);
            return;
         }

         // With no pending item there is nothing to fetch, so the progress dialog is removed on
         // the handler's next pass.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  // The pending dialog wants to go away.
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1 to 3 come from requestSoundPermission. On a grant, the stored track index is used
      // because the callback does not carry it. Denials and every other code still clear the
      // pending request.
      switch (requestCode) {
         case 1:
            // "Set as ringtone" pressed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            // "Set as notification sound" pressed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            // "Set as alarm sound" pressed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // File save permission request complete (whatever we got).
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are refreshed on return, and the manager's recorded status
      // decides how. An expanded playlist is expanded again; a saved one is reloaded if it is
      // under a day old (86,400,000 ms). Any other status leaves the current list.
      if (playlistExpandable) {

         AdManager.onActivityRestart();

         PlaylistStatus status = Radio132283_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24L * 60L * 60L * 1000L);  // 1 day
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
      // Marks that the instance is being kept across a configuration change; onPause resets the
      // flag.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saved only while a fetch is pending, so onCreate knows to start it again.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll position is read from the live view, so it is only refreshed while the dialog
      // is showing.
      if (showingTrackInfo && trackInfoView != null) {
         // Save the scrollview position.
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            infoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);

      // Save info on any on-going playlist action.
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type is read again from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // If not bound, bind.
      if (!serviceBound && !bindRequested) {
         // bindRequested is set before binding, so a second onStart before the connection arrives
         // does not bind again. The start action and the player-type extra travel in the bind
         // intent.
         bindRequested = true;
         Intent bindIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
         bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // If no receiver exists, create one.
      if (audioServiceReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
         receiverFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
         receiverFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
         receiverFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
         receiverFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
      }

      // If no ringtone receiver exists, create one.
      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      if (playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }

      // Syncs the controls now in case the service is already bound; otherwise onServiceConnected
      // does it.
      syncPlayerUi();
   }

   @Override
   protected void onStop() {

      super.onStop();

      // An expandable playlist is saved on stop unless the manager is already saving it.
      if (playlistExpandable && !Radio132283_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // Cancelling the cache task, unbinding and unregistering undo onStart's setup. The flags are
      // reset so the next onStart binds again.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      // Blinking stops with the time text left visible, and the refresh animation collapses with
      // its pending flag cleared.
      stopBlinking();

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      // If we got a background color, apply it to the music controls.
      if (backgroundColor != -1) {
         // -1 means no swatch color. The controls then keep their background, and only the text
         // color is applied.
         swatchColor = backgroundColor;

         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
         if (ll != null)
            ll.setBackgroundColor(swatchColor);
      }

      // Set the text color of the controls.
      applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      // Supplies the layout that holds the control stub, the list and the ad slot looked up in
      // onCreate.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // Play gives our playlist to the service and starts the playlist's current index,
               // or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
               startService(playIntent);

               eventName();
               getActivityTitleForAnalytics();
            }

         }
         else if (id == R.id.pause) {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

         }
         else if (id == R.id.stop) {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

         }
         else if (id == R.id.prev) {
            // Previous and next go through the service when it plays our playlist. Otherwise they
            // only move the playlist's selection and refresh the rows, without starting playback.
            if (isPlaybackOfPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         }
         else if (id == R.id.next) {
            if (isPlaybackOfPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

         }
         else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

         }
         else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode rmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rmode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }

         }
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // The track index becomes each menu item's id and the group names the action; this is how
      // onContextItemSelected recovers both. Track info is offered only when the item exists, and
      // ringtone only on devices with phone service.
      if (playlist != null && playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneAllowed) {
            if (hasPhoneService())
               menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // An id of -1 means no track. Every case except default returns true, including the cases
      // that break out without acting.
      int index = item.getItemId();
      if (index != -1) {
         int group = item.getGroupId();

         if (group != GROUP_TRACK_INFO) {
            switch (group) {
               // Sound entries first need write-settings access. With it, the storage permission
               // step runs; without it, the user is sent to the system settings screen and the
               // request resumes in onActivityResult.
               case GROUP_RINGTONE:
                  if (ringtoneAllowed) {
                     if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                     }
                     else {
                        // We don't have write settings permission, so we can't set a ringtone.
                        requestWriteSettingsPermission(1, index);
                     }
                     return true;
                  }
                  break;

               case GROUP_NOTIFICATION_SOUND:
                  if (notificationAllowed) {
                     if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                     }
                     else {
                        requestWriteSettingsPermission(2, index);
                     }
                     return true;
                  }
                  break;

               case GROUP_ALARM_SOUND:
                  if (alarmAllowed) {
                     if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                     }
                     else {
                        requestWriteSettingsPermission(3, index);
                     }
                     return true;
                  }
                  break;

               case GROUP_SHARE:
                  if (shareAllowed) {

                     // The share text is the item's description, or the station name when that
                     // description is empty.
                     Intent shareIntent = null;
                     if (playlist != null) {
                        final AudioItem shared = playlist.getItem(index);
                        if (shared != null) {
                           String what = describeItem(shared);

                           // If we don't have anything to share, use the station name.
                           if (what.length() == 0) {
                              what = getString(R.string.listening_to, StationNames.getName(this, fallbackLabel));
                           }

                           shareIntent = new Intent(Intent.ACTION_SEND);
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                        }
                        else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     }
                     else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     // If we got a share intent, send it.
                     if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                     }
                  }
                  break;

               // Download-then-play: a play intent for this track, with its playlist id, manager
               // prefix and title, is wrapped in a PendingIntent and given to the cache download.
               // Fresh request codes from IdGenerator keep each PendingIntent separate, because
               // the system reuses an existing pending intent for an equal request.
               case 11:
                  // Download the track and play it when it is ready.
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(index);
                     if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist source = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (source != null) {
                           playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", source.id);
                        }
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132283_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that reloads the saved
                        // playlist file through the playlist manager.
                        Intent loadIntent = Radio132283_PlaylistManager.createLoadIntent(this, "Radio132283_playlist.json");
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                           if (audioCacheService != null) {
                              audioCacheService.downloadFile(track.uri, false, true, playPendingIntent);
                           }
                           else {
                              Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                              downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playPendingIntent);
                              startService(downloadIntent);
                           }
                           eventName();
                           getActivityTitleForAnalytics();
                           return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break;

               // Download only: queued directly when the cache service is bound, or sent as a
               // DOWNLOAD intent with autoplay off when it is not.
               case 12:
                  // Download the track.
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(index);
                     if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.queueDownload(track.uri);
                           return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                     }
                  }
                  break;

               case 13:
                  // Stop downloading the track.
                  if (playlist != null && audioCacheService != null) {
                     AudioItem track = playlist.getItem(index);
                     if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                     }
                  }
                  break;

               case 14:
               case 15:
                  playTrack(index);
                  eventName();
                  getActivityTitleForAnalytics();
                  return true;

               case 16:
                  // Pause the track if it is the current one.
                  if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                     return true;
                  }
                  break;

               case 17:
                  // Stop the track if it is the current one.
                  if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                     return true;
                  }
                  break;

               case 18:
                  // Resets the track's saved progress to 0, stopping playback first when it is the
                  // current track. The rows are then refreshed so the new progress shows.
                  if (audioService != null && playlist != null) {
                     boolean changed = false;
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                     }
                     else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                     }
                     if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break;

               case 19:
                  // Delete the cached track.
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(index);
                     if (track != null) {
                        if (audioCacheService != null) {
                           audioCacheService.deleteCachedFile(track.uri);
                           return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                     }
                  }
                  break;

               default:
                  return super.onContextItemSelected(item);
            }
         }
         else if (playlist != null) {
            // Track info requested.
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
               selected.type.isLiveStream();
               // The item is stored before showDialog, because onPrepareDialog reads pendingItem
               // to start the fetch for the progress dialog.
               pendingItem = selected;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      // The user didn't select any item.
      return super.onContextItemSelected(item);
   }

   @Override
   public final void onItemClick(int position) {

      // Negative positions are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);

      eventName();
      getActivityTitleForAnalytics();
   }

   private static String eventName() {
      // Lower-casing Radio gives radio_event.
      return "Radio".toLowerCase() + "_event";
   }

   private void playTrack(int index) {
      // Start whatever's selected, in the service.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // The item is taken from the adapter, so nothing plays until the list has an adapter and the
      // service is bound. The playlist is given to the service before the play intent, so the
      // index refers to it.
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (item != null && audioService != null) {

         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
         startService(playIntent);

         trackTitleView = null;         // to force restoration

         // If the service is not bound yet, the play intent doubles as the bind intent, and the UI
         // syncs when the connection arrives.
         if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            syncPlayerUi();
         }
      }
   }

   /**
    * Asks the user for permission to change system settings, using the
    * {@link android.provider.Settings#ACTION_MANAGE_WRITE_SETTINGS ACTION_MANAGE_WRITE_SETTINGS}
    * action.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

      // Save request params in case the user has to go off to the settings.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Set up a dialog explaining what's going on.
      String msg = getString(R.string.write_settings_permission_request);
      // OK opens the system write-settings screen for this package and waits for
      // REQUEST_GET_WRITE_SETTINGS_PERMISSION in onActivityResult. Negative or cancel drops the
      // pending request.
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // The user has decided to give us the needed permission.
                  Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  settingsIntent.setData(Uri.parse("package:com.fenvetor.alabama"));
                  startActivityForResult(settingsIntent, REQUEST_GET_WRITE_SETTINGS_PERMISSION);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  // The user has decided setting ringtones isn't so important after all.
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
            }

         }

      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            // The user has decided setting ringtones isn't important, after all.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showPermissionDialog(msg, clickListener, cancelListener);
   }

   private boolean canWriteSettings() {
      boolean result = true;

      // Below API level 23 (M) there is no runtime check, so the method returns true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   private boolean hasPhoneService() {
      // Without a TelephonyManager, assume phone service is available.
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

      // Example: a device reporting PHONE_TYPE_NONE gives false, which hides the ringtone entry
      // and blocks setting a ringtone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private String soundTypeName(int soundType) {
      int id = 0;
      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException, so callers must pass one of them.
      switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(id);
   }

   /**
    * Expands the playlist, in the PlaylistManager.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.fenvetor.alabama.Radio132283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132283_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio132283/radio_playlist_516169_504518_132283";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();

      // The manager receives a playlist shell with this screen's path, modes and owner but no
      // tracks, plus the ids of the resource arrays to fill it from. It is asked to save the
      // result to the JSON file that loadPlaylist reads. Completion arrives as PLAYLIST_EXPANDED,
      // which stops the animation started here.
      Radio132283_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132283_track_files);
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132283_track_titles);
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132283_track_descriptions);
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132283_track_types);
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132283_playlist.json");
      expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start the expansion.
      startService(expandIntent);
      startRefreshAnimation();
   }

   /**
    * Updates the playlist view from an updated Playlist.
    */
   void refreshPlaylistView() {
      // Returns early until onCreate has set up the list.
      if (recycler == null) {
         // We don't have the UI set up yet.
         return;
      }

      // Update the list view.
      if (recycler.getAdapter() == null) {
         // The first call creates the adapter with this activity as click, item and menu listener;
         // later calls only swap in the new playlist.
         recycler.setAdapter(new PlaylistAdapter(Radio132283.this, Radio132283.this, Radio132283.this, playlist, R.layout.audio_list_row_radio132283));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore the saved list position.
      SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
      if (sharedPrefs != null) {
         // The index comes from savePlayerState and is 0 when nothing was saved.
         int index = sharedPrefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // Handle any pending autoplay request.
      if (playlist != null && audioService != null) {
         // Same autoplay rule as in onServiceConnected, so whichever of playlist and service is
         // ready last performs it. An explicit index is always cleared; general autoplay returns
         // early when it was not requested.
         if (autoPlayIndex >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
               playTrack(autoPlayIndex);
            }

            // Clear any autoplay request.
            autoPlayIndex = -1;
         }
         else {
            if (!autoPlayOnLoad) {
               return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
               playTrack(0);
            }
         }

         autoPlayOnLoad = false;
      }
   }

   private void savePlaylist() {
      // The playlist travels through a static field on the manager rather than in the intent, so
      // it must be set before the service starts.
      Intent saveIntent = new Intent("com.fenvetor.alabama.Radio132283.PlaylistManager.action.SAVE", null, this, Radio132283_PlaylistManager.class);
      saveIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132283_playlist.json");

      // Give the service direct access to the current playlist.
      Radio132283_PlaylistManager.setCurrentPlaylist(playlist);

      // Start the save operation.
      startService(saveIntent);
   }

   /**
    * Saves the list position and player state to the preferences.
    */
   private void savePlayerState() {
      if (layoutManager != null) {
         // Example: with rows 3 to 7 on screen and row 3 partly hidden, position 4 is saved; -1,
         // when no row is fully visible, becomes 0. The playback state name and current index are
         // saved with it, and commit writes synchronously.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         listIndex = listIndex == -1 ? 0 : listIndex;

         SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
         if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Takes the activity's playlist mode first, then the service's mode, and falls back to
    * SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;

      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Applies the mode to both our playlist and the service's playlist, which may be different
    * objects, then stores it under PLAYLIST_MODE in the named preferences. A null or empty message
    * shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      SharedPreferences prefs = sharedPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // Goes through the service's own setter rather than its playlist, then updates ours and
      // stores REPEAT_MODE.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      SharedPreferences prefs = sharedPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   // Shows the message in a single reused toast.
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // Reusing one toast means quick taps replace its text instead of queuing one toast each.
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
    * Refreshes player state, ensuring that UI fields reflect current player state.
    */
   private void syncPlayerUi() {
      // Nothing is updated unless the service plays our playlist. The title is refreshed only when
      // the cached view is null, which playTrack forces. Position -1 shows 0:00, and while playing
      // the progress updater starts one second later.
      if (audioService != null && isPlaybackOfPlaylist()) {
         if (audioService.isActive()) {

            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }

         // Update which button is enabled
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private SharedPreferences sharedPrefs() {
      // A named preferences file, separate from the per-activity preferences that savePlayerState
      // writes.
      return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
   }

   private void setTrackTitle(String text) {

      // statusText is stored even when the view is missing, so the title survives a save and
      // restore.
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

   /**
    * Colors the player controls, using the toolbar theme's text color when none is given.
    */
   private void applyToolbarColors(int textColor) {
      // -1 means use the toolbar theme's text color; if the theme attribute is missing, the
      // previous controlsColor stays. When a theme exists, toolbarColor becomes the theme's tint
      // of that color. Play, pause, stop, title and time are then recolored.
      if (textColor == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            controlsColor = textColor;
         }
      }
      else {
         controlsColor = textColor;
      }
      toolbarColor = controlsColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlsColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(controlsColor);
      }
      TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(controlsColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
         stop.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private void stopBlinking() {
      // Stopping also forces the time text visible, since the blink may have left it hidden.
      if (blinkTimer != null && timeCurrentView != null) {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      // Used on a stop: the seek bar returns to 0 and the time text to 0:00.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private boolean isPlaybackOfPlaylist() {
      // True only when both exist and the service's playlist is the same playlist as ours; most UI
      // updates and the audio receiver depend on it.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Hands the updated playlist to the audio service, keeping the current track selected.
    */
   private void syncServicePlaylist(Playlist updated) {
      // Example: the service holds list A, the same playlist as the updated list B, with index 2
      // selected but playing a different item. The item is looked up in B, first as an item and
      // then by URI, and if found B's index is set to it. B then takes the service's playback
      // state and goes to the service. A different playlist returns without handing B over.
      if (audioService != null && updated != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.checkState();
            // The service holds another list object. The selection is carried over only if that
            // list is the same playlist as the update. A different playlist is left with the
            // service untouched.
            if (current != updated) {
               if (!current.isSamePlaylist(updated)) {
                  return;
               }
               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = updated.indexOf(currentItem);
                     if (index == -1) {
                        index = updated.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (updated.isValidIndex(index)) {
                  updated.setCurrentIndex(index);
               }
            }
            updated.playbackState = audioService.getState();
         }
         audioService.setPlaylist(updated);
         audioService.playerType = 3;
      }
   }

   /**
    * Starts the refresh menu button's animation, or remembers to start it once the menu is ready.
    */
   private void startRefreshAnimation() {
      // Without a refresh item yet, only the flag is set, and onCreateOptionsMenu starts the
      // animation later.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      }
      else {
         refreshSpinning = true;
      }
   }

   /**
    * Stops the refresh menu button's animation.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      this.refreshSpinning = false;
   }

   /**
    * -1 until onCreate reads the display rotation.
    */
   private int displayRotation = -1;

   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Only react if the audio service is playing this activity's playlist.
         if (!isPlaybackOfPlaylist()) {
            return;
         }

         if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
            intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
            // The state extra must hold a PlaybackState constant name; valueOf throws for anything
            // else.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            // Handle state changes to update seekbar and such
            switch (playbackState) {
               // Preparing shows the new title and the pause button with progress reset. Stopped
               // resets progress and clears the title unless it is the no_track text. Playing
               // resyncs the controls. Paused shows play and starts the time blinking.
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

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  syncPlayerUi();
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

            // Rows are refreshed on every state change so each one reflects the new state.
            final RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position extra defaults to 0 when missing.
               int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else {
               int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
            // An empty title becomes no_track. A title that arrives while the service is stopped
            // and the status shows real text is blanked.
            if (title != null && title.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }
            else {
               title = getString(R.string.no_track);
            }

            setTrackTitle(title);
         }
         else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                 && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
            // Track changes are ignored; an error shows its message as the title when one is
            // given.
            String text = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
            if (text != null)
               setTrackTitle(text);
         }
      }

   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /** Receiver for events from the playlist manager. **/
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // autoPlay and the shuffle mode are read before the playlist field is replaced, so
            // they compare against and inherit from the old list. The new list gets repeat OFF, is
            // synced to the service, shown, and saved back to the file.
            boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode smode = getPlaylistMode();

            final Playlist updated = Radio132283_PlaylistManager.getCurrentPlaylist();
            if (updated != null) {
               playlist = updated;
               playlist.repeatMode = rmode;
               playlist.shuffleMode = smode;
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               savePlaylist();

               if (autoPlay) {
                  // Send the updated playlist to the audio service.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               syncPlayerUi();
               if (audioService != null && isPlaybackOfPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No local playlist; get it from the source.
            expandPlaylist();
         }
         else if ("com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, except nothing is saved here, since the expand request asked
            // the manager to save afterwards. The refresh animation stops whether or not a
            // playlist arrived.
            boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode smode = getPlaylistMode();

            final Playlist updated = Radio132283_PlaylistManager.getCurrentPlaylist();
            if (updated != null) {
               playlist = updated;
               playlist.repeatMode = rmode;
               playlist.shuffleMode = smode;
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               if (autoPlay) {
                  // Send the updated playlist to the audio service.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Release the action button.
            stopRefreshAnimation();
         }
         else if (!"com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.fenvetor.alabama.Radio132283.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must name a PlaylistStatus constant. Only an expansion error needs
            // action: the animation started by expandPlaylist is stopped. Save and load errors are
            // ignored.
            String statusStr = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     // Just release the action button.
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }

      }
   }
}
