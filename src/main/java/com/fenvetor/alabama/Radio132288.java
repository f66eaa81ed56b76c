/*
 * Shows a radio station's track list and drives playback through a bound AudioService, updating
 * the play, pause, stop, title and time controls from the service's local broadcasts. The playlist
 * is built in one of two ways. When the track resources can't be expanded, it is built directly
 * from resource arrays in onCreate. Otherwise a playlist manager service loads, expands and saves
 * a JSON file, and PlaylistManagerReceiver puts the result into the adapter and the service.
 * Binding and receiver registration start in onStart and end in onStop. Long-pressing a row opens
 * a context menu whose position and action travel as the menu item's id and group, leading to
 * ringtone setting (through chained permission steps), sharing, cache downloads and a track info
 * lookup that swaps a busy dialog for an info dialog, with state kept across recreation through
 * the instance Bundle.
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
 * Activity that displays the track list.
 */
public class Radio132288 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

    /** Instance of the activity helper class to share across this app */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** Request code used when returning from the system write settings screen */
    private static final int REQUEST_CODE_PERMISSIONS	 	= 50;

    /** Request code for the storage permission when setting a ringtone */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION   	= 1;

    /** Request code for the storage permission when setting a notification sound */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION 	= 2;

    /** Request code for the storage permission when setting an alarm sound */
    private static final int REQUEST_CODE_ALARM_PERMISSION 			= 3;

    /** The dialog ID for the track info dialog */
    private static final int DIALOG_TRACK_INFO                  = 2;

    /** The dialog ID for the busy dialog shown while getting the track info */
    private static final int DIALOG_BUSY                      	= 3;

    /**
     * Holds the display rotation read in onCreate; stays -1 if no default display is returned.
     */
    private 		int    displayRotation     = -1;
    /**
     * Track to start once the service is available; read from the "AutoPlayTrack" launch extra
     * only on a fresh start, and reset to -1 after the service connection or refreshAdapter has
     * acted on it.
     */
    private 		int    autoPlayTrackIndex  = -1;
    protected 		RecyclerView recyclerView;
    protected 		LinearLayoutManager layoutManager;
    private 		LocalBroadcastManager localBroadcastManager;
    private 		Toast  toast = null;
    /**
     * Starting value; applyToolbarColors overwrites it, either with the toolbar theme's primary
     * color or with the color passed in.
     */
    private 		int    bgColor = -536870913;
    /**
     * Recomputed by applyToolbarColors as the theme's tint for bgColor, falling back to bgColor
     * itself when no toolbar theme is found.
     */
    private 		int    textColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps the
     * last reference between onStop and the next connection.
     */
    private 		AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * onStart and playTrack only bind while it is false.
     */
    private 		boolean serviceConnected = false;
    					// True if we've just called bindService but the callback hasn't
                        // executed yet. Because bindService is async, we may get called
                        // again before the service is bound. This flag helps us ignore
                        // extra calls to bindService until the service has been bound.
    private 		boolean serviceBinding = false;
    /**
     * Last text passed to setTrackTitle; saved under "StatusText" and compared with the no_track
     * string to decide whether a stopped player blanks the title.
     */
    private 		String  statusText;
    /**
     * These three flags start false and gate both adding the ringtone, notification and alarm
     * entries to the context menu and acting on them in onContextItemSelected.
     */
    private 		boolean ringtoneAllowed = false;
    private 		boolean notificationAllowed = false;
    private 		boolean alarmAllowed = false;
    /**
     * Gates the per-track Share context entry, while shareMenuEnabled below decides whether the
     * toolbar share action stays in the options menu.
     */
    private 		boolean shareAllowed = true;
    private 		boolean shareMenuEnabled = true;
    /**
     * Held only while needRefresh keeps the refresh action in the menu, so start and stop of the
     * refresh animation can reach it; null otherwise.
     */
    private 		MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable and saved under "NeedRefreshAction".
     */
    private 		boolean needRefresh;
    /**
     * Remembers that an animation was requested before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private 		boolean refreshAnimating;
    				/**
    				 * Compared with a track uri by hasNewHtml to skip a stream lookup; declared
    				 * volatile and saved and restored under the "LastBad7Html" key.
    				 */
    				volatile String lastBadHtml;
    				/**
    				 * The running info lookup started from onPrepareDialog; cancelled by the busy
    				 * dialog's cancel listener and in onDestroy.
    				 */
    				TrackInfoTask trackInfoTask;
    private 		AudioCacheService audioCacheService;
    private 		boolean cacheBound;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * between loading a saved playlist and building one directly, and whether onStop and onRestart
     * touch the manager.
     */
    private 		boolean playlistExpandable;
    private 		Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private 		PlaylistLoader trackLoader;
    private 		SetRingtoneReceiver ringtoneReceiver;
    private 		AudioServiceReceiver audioReceiver;
    private 		PlaylistManagerReceiver playlistReceiver;
    private 		int toolbarColor;
    private 		ImageButton playButton;
    private 		ImageButton pauseButton;
    private 		ImageButton stopButton;
    				/**
    				 * True while the info dialog should be on screen; saved so a recreated
    				 * activity restores the dialog and avoids a fresh 24-hour-max-age load.
    				 */
    				boolean showingTrackInfo;
    				String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    				String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private 		View trackInfoView;
		    		/**
		    		 * -1 until onCreate fills it with the default station index; used to look up
		    		 * the station name for share text fallbacks.
		    		 */
		    		int themeIndex = -1; // Index to the selected theme, if selectable
		    		/**
		    		 * Vertical scroll of the info dialog's description, captured in
		    		 * onSaveInstanceState and reapplied in onPrepareDialog.
		    		 */
		    		int trackInfoScrollY;

    				/**
    				 * The item whose info is being fetched; set before showing the busy dialog so
    				 * onPrepareDialog can start the lookup, and saved as a parcelable so a
    				 * recreated activity repeats it.
    				 */
    				AudioItem pendingTrackItem;
    private 		SeekBar seekBar;
    private 		TextView timeCurrentText;
    private 		TextView trackTitleText;
    private 		CacheSyncTask cacheTask;
    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private 		boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from a notification; makes the first track
     * start once the service reports it is stopped, and is cleared after that decision.
     */
    private 		boolean shouldAutoPlay;
    /**
     * Overwritten in onStart from the stored player type preference.
     */
    private 		PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code of a ringtone flow still in progress, kept across the settings screen and
     * permission dialog; -1 when none is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the list position of the chosen track, which later becomes
     * setAsRingtone's position argument; -1 when none is pending.
     */
    private int pendingRingtoneType 	= -1;

    /** Handler to run code on the UI thread. */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time text between visible and invisible; started while paused,
     * and stopped with the text forced visible on playing, preparing, stopped and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                // The flag is applied first and flipped afterwards, so starting from false the
                // first tick hides the text and the next shows it again.
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Whether the blinking time text is shown on the next blink
    private boolean blinkVisible = false;

    /**
     * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
     * playing, so the loop ends by itself once playback stops; refreshPlaybackUi posts the first
     * run.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no usable position; the text then shows
                    // "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing, schedule another progress update in 1 second.
                    if (audioService.isPlaying()) {
                        // The next run is posted on the seek bar when it exists, otherwise on the
                        // time text below.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing, schedule another progress update in 1 second.
                    if (audioService.isPlaying()) {
                        timeCurrentText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Builds the "listening to" share text. A title with extra fields gives "Title (artist, album,
	 * year)" with only the fields that are present, for example title "Night", artist "Ana", year
	 * "1999" gives "Night (Ana, 1999)". Remote items get their uri appended, an item with no title
	 * falls back to its uri, and the result is always wrapped by the listening_to format string,
	 * even for a null item.
	 */
	private String buildTrackLabel(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				// Only the parentheses part depends on which fields are set; with none of artist,
				// album or year the plain title is used.
				if (hasArtist || hasAlbum || hasYear) {
					itemText = itemTitle + " (";
					if (hasArtist) {
						itemText += itemArtist;
						if (hasAlbum) {
							itemText += ", " + itemAlbum;
						}
						if (hasYear) {
							itemText += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemText += itemAlbum;
						if (hasYear) {
							itemText += ", " + itemYear;
						}
					} else if (hasYear) {
						itemText += itemYear;
					}
					itemText += ")";
				} else {
					itemText = itemTitle;
				}
	
				// The uri suffix is only added on the titled path; the untitled path already uses
				// the uri as the whole text.
				if (item.isRemote()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		
		String listeningTo = getString(R.string.listening_to, itemText);
		return listeningTo;
	}

    /**
     * Requests, if necessary, the WRITE_EXTERNAL_STORAGE permission needed to save
     * the file for use as a ringtone, then sets the ringtone once it is granted.
     */
    private void requestRingtonePermission(int reqCode, int type) {
        // Save request code and type
        pendingPermissionRequest = reqCode;
        // Stored first so both the rationale dialog's listener and onRequestPermissionsResult can
        // read the code and position after this method returns.
        pendingRingtoneType = type;

        int result = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Should we explain why the permission is needed first?
            final boolean showDialog =
                    ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With a rationale, the system request is delayed until the user confirms, and it
            // reuses the stored request code so the result maps back to the same ringtone type.
            if (showDialog) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio132288.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Acts like a cancel
                                        //$FALL-THROUGH$
                                    default:
                                        // Negative button and any other choice both abandon the
                                        // flow by clearing the pending pair, so a later result
                                        // can't act on stale values.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the rationale dialog abandons the flow the same
                                // way as the negative button.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(prompt, confirmListener, cancelListener);
            } else {
                // No rationale needed: the system dialog is shown directly and its answer arrives
                // in onRequestPermissionsResult with reqCode.
                ActivityCompat.requestPermissions(Radio132288.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        reqCode);
            }
        } else {
            // We already have permission, save the ringtone without hassle
            switch (reqCode) {
                // Maps each request code to its RingtoneManager type; for example
                // REQUEST_CODE_ALARM_PERMISSION (3) becomes TYPE_ALARM, while an unknown code sets
                // nothing.
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The flow finished synchronously, so the pending pair is cleared right away.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio132288_playlist.json", passing the
     * maximum allowed age in milliseconds; the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
     * that PlaylistManagerReceiver listens for decide whether the result is shown or the playlist
     * is expanded instead.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132288.PlaylistManager.action.LOAD",
                null, this, Radio132288_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132288_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Fills the info fields for an item and swaps the busy dialog for the info dialog. The task
     * and pending item are cleared at once, so a state save after this point won't restart the
     * lookup; the dialog work itself is posted to the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);

                    // No stream data, either null or the shared empty value compared by reference,
                    // shows just the track title with an empty stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        // Compile and display the now playing information
                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream is shown under the track title after a
                            // blank line, for example "Jazz FM", empty line, "Some Song".
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate, each filled into its format
                        // string.
                        trackInfoShoutcast =
                                (info.status != 0? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // instead of showing values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's description starts scrolled to the top rather than at the
                    // offset saved for the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog's views are filled in onPrepareDialog from the fields set above,
                    // so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers (Radio132288$16, $17) show the dialog in the steps of showTrackInfo:
     * the lookup counts as finished and is not restored after recreation, the pending task is
     * dropped, and the dialog starts scrolled to the top of the new content.
     */
    static void dismissProgressDialog(Radio132288 radio) {
        // Clearing it also keeps onSaveInstanceState from storing the item, so a recreated
        // activity doesn't restart the lookup.
        radio.pendingTrackItem = null;
    }

    static void prepareTrackInfoDialog(Radio132288 radio) {
        // Only drops the reference; the task isn't cancelled here, unlike in the busy dialog's
        // cancel listener and onDestroy.
        radio.trackInfoTask = null;
    }

    static void refreshTrackInfoViews(Radio132288 radio) {
        // onPrepareDialog scrolls the description to this offset, so 0 shows its top.
        radio.trackInfoScrollY = 0;
    }

    /**
     * Shows an OK/Cancel dialog where both buttons go to the same click listener, which tells them
     * apart by its "which" argument; back or outside-touch dismissal reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows pause and hides play only while the service is playing this activity's playlist;
     * playing another playlist still shows the play button. Button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which can be
     * separate instances, then stores the enum name under "PLAYLIST_MODE". A null or empty
     * message, as the options menu passes, skips the toast.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before the toast is
                // shown.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Same pattern as setPlaylistOrder, except the service is told through setRepeatMode rather
	 * than by writing its playlist directly; stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String trackId) {
        return trackId != null && !trackId.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the visible text instead of queueing
     * several toasts; empty text is ignored.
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
     * First step of a ringtone flow when system settings aren't writable. Confirming opens the
     * system write-settings screen for this package, and onActivityResult picks the flow up again
     * with the stored code and position; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int reqCode, final int type) {
        // Save request code and type
        pendingPermissionRequest = reqCode;
        pendingRingtoneType = type;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show system permission screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri has to name this app's own package so the screen
                                // opens its toggle.
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Acts like a cancel
                                //$FALL-THROUGH$
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showConfirmDialog(prompt, confirmListener, cancelListener);
    }

    /**
     * Looks the time view up once and caches it; onStop doesn't clear this cache, unlike the title
     * and seek bar caches.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Colors the playback controls. -1 means "use the toolbar theme's primary color", and if no
     * toolbar theme is found bgColor keeps its previous value. The play, pause and stop icons and
     * both text views are tinted with bgColor, while textColor is only computed.
     */
    private void applyToolbarColors(int newBgColor) {
        int index;
        if (newBgColor == -1) {
            index = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (index != 0) {
                Context theme = ThemeUtils.getThemedContext(this, index);
                bgColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            bgColor = newBgColor;
        }
        textColor = bgColor;
        // The theme lookup is repeated here because the branch above only ran it for the -1 case.
        index = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (index != 0) {
            Context theme = ThemeUtils.getThemedContext(this, index);
            textColor = ThemeUtils.getTintColor(theme, bgColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(bgColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(bgColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item isn't a live stream, then hands the item, its folder and the RingtoneManager
     * type to SetRingtoneService. Each failed check shows its own long toast. The type must be one
     * of the three RingtoneManager values, since getRingtoneTypeName throws for any other.
     */
    private void setAsRingtone(int pos, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio132288.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // still allowed on devices without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio132288.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio132288.this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Radio132288.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio132288.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio132288.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    // Selects the track in the playlist and asks the audio service to play it
    private void playTrack(int trackIndex) {
        // The current index is set before playback starts so the list highlights the chosen row
        // even if the service isn't available.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; with no adapter, for example before the playlist has
        // loaded, nothing starts.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Same player type value that the play intents send in their PLAYER_TYPE extra.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The service reads TRACK_INDEX from the start intent to pick the track.
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Let refreshPlaybackUi show the track title again
                trackTitleText = null;

                // When not yet connected, the same play intent is used to bind; onServiceConnected
                // then refreshes the controls.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns the localized name used in the "unable to set" messages; anything other than the
     * three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Adopts the service once bound. If the service already holds a non-empty copy of the same
        // playlist, that copy replaces the local one so both share index and state; if the service
        // has none, it receives the local one. A pending auto-play then starts only when the
        // service is stopped, or is paused on another playlist; for example AutoPlayTrack 2 while
        // the service plays another list is dropped.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceConnected = true;

            refreshPlaybackUi();

            // A reconnect while this playlist is paused resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Make sure the audio player service is playing our playlist
            Playlist playerPlaylist = null;
            if (playlist != null && audioService != null) { // might be null on 1st run
                // This gets the live playlist used by the service in case it is different
                playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Let the adapter use the service's copy of the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // If a track was selected while the service was starting,
                // automatically start playing the selected track
                if (autoPlayTrackIndex >= 0) {
                    // The same start rule as refreshAdapter: a paused playlist that is already
                    // this one is left alone rather than restarted.
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both auto-play requests are cleared whether or not a track was started, so a
                    // later reconnect doesn't replay them.
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Records that the cache service is bound and points it at its current data file before
        // loading this activity's cache file if it isn't already loaded.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Save that we've bound
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped cache connection also drops the track loader.
            cacheBound = false;
            trackLoader = null;
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same title resource as the toolbar title set in onCreate.
        return getString(R.string.Radio132288_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the activity helper shared by all instances.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // May now be able to launch the setter
            boolean denied = !canWriteSettings();
            if (!denied) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    // In case the service isn't currently playing our playlist
                    // it'll need to know which playlist to play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // isPlayingThisPlaylist also implies audioService isn't null, so it is safe to
                // dereference here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // A null playlist or repeat mode counts as OFF, so the first press gives
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
        boolean result = true;

        final int index = item.getItemId(); // Position is stored here
        if (index != -1) {
            Intent intent;
            final int typeId = item.getGroupId(); // Menu type is stored here

            switch (typeId) {
                case 1: // Ringtone
                    // The flag is checked again because the entry only appears when it was set.
                    if (ringtoneAllowed) {
                        // Writable system settings skip straight to the storage permission step;
                        // otherwise the write-settings screen comes first.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            String shareText = null;
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // buildTrackLabel always wraps its text in the listening_to
                                // string, so the station-name fallback below only applies if that
                                // format yields empty text.
                                shareText = buildTrackLabel(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // The intent stays null after either error toast, and then nothing is
                        // launched.
                        if (intent != null) { // may be null in case of some errors
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            // Must be set before showDialog, because onPrepareDialog reads it to
                            // start the lookup.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_BUSY);
                        }
                    }
                    break;
                // Download, then play. A PendingIntent for an AudioService PLAY carries the track
                // index, player type, playlist owner, manager prefix, optional title and a pending
                // playlist load intent, and it is handed to the cache service or, when that isn't
                // bound, sent in a DOWNLOAD start intent. Live streams and non-downloadable items
                // are ignored.
                case 11: { // Download and play
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null && trackItem.isDownloadable() &&
                                    !trackItem.type.isLiveStream()) {
                                Intent intent2;

                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so a second download doesn't reuse or overwrite an earlier
                                // pending play intent with matching contents.
                                int requestCode = IdGenerator.next();

                                final Playlist listPlaylist = playlist;
                                final String pendingTitle = trackItem.title;

                                // Plays the track once the download has finished
                                Intent downloadListener = new Intent(
                                        "com.fenvetor.alabama.audio.action.PLAY",
                                        null, this, AudioService.class);
                                downloadListener.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                                downloadListener.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                                if (listPlaylist != null) {
                                    downloadListener.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                            listPlaylist.ownerClassName);
                                }
                                downloadListener.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio132288_PlaylistManager.getActionPrefix());
                                if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                    downloadListener.putExtra("com.fenvetor.alabama.extra.TITLE", pendingTitle);
                                }

                                Intent loadIntent = Radio132288_PlaylistManager.createLoadIntent(this, "Radio132288_playlist.json");
                                downloadListener.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // Flags 0 give a plain PendingIntent; a null result is reported as
                                // a service start failure.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadListener, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Start up the service to download the file
                                        intent2 = new Intent(
                                                "com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent2.putExtra("com.fenvetor.alabama.extra.FROM_URI", trackItem.uri);
                                        intent2.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent2);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues the file without playing: directly on a bound cache service, or through a
                // DOWNLOAD start intent with AUTOPLAY false.
                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one this action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen row.
                case 14:
                case 15: // Play
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service holds this playlist and the chosen row
                // is its current track; a long-press on any other row does nothing.
                case 16: { // Pause
                        if (audioService != null) {
                            if (playlist != null) {
                                final boolean samePlaylist =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                if (samePlaylist && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    intent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17: { // Stop
                        if (audioService != null) {
                            if (playlist != null) {
                                final boolean samePlaylist =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                if (samePlaylist && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    intent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Clears the saved progress of the chosen row. For the current track of this
                // playlist playback is stopped first; for other rows only the progress is reset,
                // which needs a bound cache service. doPlay here only decides whether the list is
                // redrawn.
                case 18: { // Reset progress
                        if (playlist != null) {
                            boolean doPlay = false;

                            // With no audio service nothing is reset, even if the cache service is
                            // bound.
                            if (audioService != null) {
                                final boolean samePlaylist =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                if (samePlaylist && playlist.isCurrentIndex(index)) {
                                    // If the track is currently playing or paused, stop it
                                    // and reset the progress
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    audioService.stopPlayback();

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                    }
                                    doPlay = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                    doPlay = true;
                                }
                            }

                            if (doPlay) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Removes the cached file, directly or through a DELETE start intent to the cache
                // service.
                case 19: { // Delete
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(trackItem.uri);
                                } else {
                                    intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132288_activity_title);

        // The control stub is inflated once from radio_controls; View.NO_ID as inflated id lets
        // the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            // A null inflate result hides the stub instead of leaving empty space.
            if (inflatedView == null) {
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

        // The layout must contain R.id.recycler; the next line dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // Read the last saved state if we were started earlier...
        boolean gettingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState; the keys must match there, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item or an open info dialog both count as track info in progress,
            // which later sets the load max age to 0.
            if (pendingTrackItem != null || showingTrackInfo) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Track which track to play if this activity was launched by an intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A recreated activity ignores AutoPlayTrack, so a rotation doesn't start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches from a notification don't auto-play, nor do recreated activities.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // Start loading the playlist and update the adapter with it when it returns
        if (!Radio132288_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132288_track_types, R.array.Radio132288_track_files);
            if (playlistExpandable) {
                needRefresh = true; // Set this flag and refresh button will show
                // 86400000 ms is 24 hours, used normally; 0 is passed while track info is shown or
                // being fetched.
                final long maxAge =
                        (!showingTrackInfo && !gettingTrackInfo)? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable resources are turned into a playlist right here, so the list can
                // be shown without waiting on the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio132288/radio_playlist_516169_504518_132288";
                expander = expander.addTracks(this,
                        R.array.Radio132288_track_files, R.array.Radio132288_track_titles,
                        R.array.Radio132288_track_descriptions, R.array.Radio132288_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On recreation the flags already came from the saved Bundle, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                // Set this flag and refresh button will show
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132288_track_types, R.array.Radio132288_track_files);
            }
            // If the playlist is being expanded, start showing animation
            if (Radio132288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad to the layout container in this view
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setCancelable(true)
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
            case DIALOG_BUSY:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a lookup is running; cancelling after it finished leaves
                        // the dialog's removal to other code.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu from XML defined in the menu resource file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Keep a reference to the refresh item so its animation can be toggled
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation can now expand the action view, because refreshMenuItem was
            // just assigned.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the superclass's delayed ad handling, the ad is attached to this screen's
        // container again.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        final int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            String secondLine = "";
			if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is treated like empty text, so it never reaches the
                // share text.
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                	secondLine = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                // Remote items get their uri added, the same rule buildTrackLabel uses.
                if (currentItem != null && currentItem.isRemote()) {
                	if (secondLine.length() > 0) {
                		secondLine += " ";
                	}
                	secondLine += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	secondLine = buildTrackLabel(playlist.getCurrentItem());
            }

            String secondLineTitle = secondLine;
            // Example: a stopped service and no current playlist index leave secondLine empty, so
            // the station name for themeIndex is shared.
            if (secondLineTitle.length() == 0) {
            	secondLineTitle = getString(R.string.listening_to,
            			StationNames.getName(this, themeIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, secondLineTitle);
            startActivity(shareIntent);
        } else if (itemId == R.id.shuffle_mode_off) {
        	setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
        	setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	} else {
        		handled = false;
        	}
        } else if (itemId == R.id.repeat_mode_off) {
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	} else {
        		handled = false;
        	}
        } else if (itemId == R.id.repeat_mode_single) {
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	} else {
        		handled = false;
        	}
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        // Unhandled items get a chance with the superclass; its true result wins, otherwise false
        // is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Do we need to show track details?
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, divider and text of each section are shown or hidden together, so a
                // blank field leaves no empty header.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextViewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistTextViewLine != null) {
                        artistTextViewLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumTextViewLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumTextViewLine != null) {
                        albumTextViewLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearTextViewLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearTextViewLine != null) {
                        yearTextViewLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastTextViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastTextViewLine != null) {
                        shoutCastTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastTextView != null) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutCastTextViewLine != null) {
                        shoutCastTextViewLine.setVisibility(View.GONE);
                    }
                    if (shoutCastTextView != null) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextViewLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, because the scroll view hasn't laid out its new text yet and
                            // an immediate scroll would be clipped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionTextViewLine != null) {
                        descriptionTextViewLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_BUSY) {
            // Picks the lookup: live streams whose uri differs from lastBadHtml query the stream,
            // a live stream equal to lastBadHtml shows the dialog with empty stream data, asset
            // items read the packaged file, and other items are fetched by URL.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (hasNewHtml(pendingTrackItem.uri)) {
                        AudioItem trackItem = pendingTrackItem;

                        // Save the track item for later, if we get rotated
                        pendingTrackItem = trackItem;
                        Radio132288$15 streamInfoCallback = new Radio132288$15(this, trackItem);
                        trackInfoTask = new StreamInfoTask(streamInfoCallback);
                        trackInfoTask.execute(trackItem.uri);
                    } else {
                        // No network lookup is started, so showTrackInfo is called directly with
                        // the empty stream info.
                        showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                } else {
                    AudioItem trackItem = pendingTrackItem;

                    // Save the track item for later, if we get rotated
                    pendingTrackItem = trackItem;
                    TrackInfoCallback trackInfoCallback = new Radio132288$16(this, trackItem);
                    // Asset uris are relative to the playlist folder; for example folder "music"
                    // and uri "a.mp3" open "music/a.mp3", and an empty or null folder opens the
                    // uri as is.
                    if (trackItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(trackInfoCallback);

                        try {
                            // The track URL is a path relative to the assets folder,
                            // so the playlist's sub-folder is prepended to it.
                            String trackUrl = trackItem.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }

                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(trackUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On an unreadable asset the lookup is abandoned, so a state save
                            // won't retry it, and a handler post takes the failure path.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio132288$17(Radio132288.this, trackItem));
                            }
                        }
                    } else {
                        trackInfoTask = new UrlInfoTask(trackInfoCallback);
                        ((UrlInfoTask)trackInfoTask).execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio132288$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        switch (reqCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Continue with the playlist depending on its last status
            PlaylistStatus status = Radio132288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Need to be saved/restored so we don't keep re-getting the info
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
    	super.onStart();

    	// Read the last saved player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first asynchronous bind hasn't connected
        // yet.
        if (!serviceConnected && !serviceBinding) { // not connected...
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Create the audio player broadcast receiver and register for the intents
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error; the
            // receiver ignores them unless the service is playing this playlist.
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create the ringtone receiver and register for the intents
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create the playlist receiver and register for the intents
        if (playlistReceiver == null) {
            // Manager broadcasts for load, no saved playlist, save, expand and error, scoped to
            // this activity's manager actions.
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already busy with it
        if (playlistExpandable && !Radio132288_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null title view also makes refreshPlaybackUi fetch and set the now-playing title again
        // on the next start.
        trackTitleText = null;
        seekBar = null;

        // Stop the blinking and show the audio progress text again
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) { // error
            toolbarColor = bgColor;

            // Set background color on the music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout supplied to the superclass must hold the control stub, the list and the ad
        // container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a bound service, a local playlist, and the service holding the same playlist
     * as judged by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The system write-settings grant only exists from Android 6.0 (API 23); older versions can
     * always write, which skips the settings screen step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Returns true unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A null TelephonyManager is counted as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * mode is always null at the check, so the order is: local playlist's mode, then the service's
     * mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL; // fallback...
        }

        return mode;
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the flag; without the
     * item the flag stays true so onCreateOptionsMenu can replay it, and onSaveInstanceState keeps
     * it across recreation.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * which refreshAdapter scrolls back to, plus the playlist's playback state name and current
     * index. A -1 row, for example when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                // If we can't find a fully-visible view, just reset cursor to 0
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * The playlist instance is handed over through the manager's static holder before the SAVE
     * request, because only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.alabama.Radio132288.PlaylistManager.action.SAVE",
                null, this, Radio132288_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132288_playlist.json");
        Radio132288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion of the track resource arrays. An empty playlist carrying the id,
     * source, modes and owner goes through the manager's static holder, and the array ids and file
     * name travel in the intent. SAVE_AFTER_EXPANDING makes the manager write the file afterwards,
     * and the PLAYLIST_EXPANDED or expanding-error broadcast ends the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.alabama.Radio132288.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio132288_PlaylistManager.class);
        // The manager keeps this playlist instance while it expands the resources
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Radio132288/radio_playlist_516169_504518_132288";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio132288_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132288_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132288_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132288_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132288_track_types);
        // The filename is needed for saving the playlist after expanding it
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132288_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter once and afterwards only swaps its playlist, then scrolls to the
     * saved row. With a playlist and a bound service it also acts on a pending auto-play, using
     * the same start rule as the service connection; for example shouldAutoPlay with a stopped
     * service starts track 0. Without a service the early return leaves shouldAutoPlay set for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Make sure the list is updated with the new info from the playlist
        if (recyclerView.getAdapter() == null) {
            final int rowId = R.layout.audio_list_row_radio132288;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowId));
        } else {
            // Reuse the current adapter...
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Return to the last saved list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Both auto-play paths need the service, so without it the request waits for the
        // connection callback.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrackIndex >= 0) {
	        	final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            // The track starts only while the service is stopped, or is paused on a
	            // different playlist. In any other state the request is dropped but still cleared.
	            if (audioService.isStopped() ||
	               (audioService.isPaused() && !samePlaylist)) {
	                playTrack(autoPlayTrackIndex);
	            }
	
	            autoPlayTrackIndex = -1;
	        } else if (shouldAutoPlay) {
	        	final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            if (audioService.isStopped() ||
	               (audioService.isPaused() && !samePlaylist)) {
	                playTrack(0);
	            }
	        } else {
	        	// Neither auto-play request is pending, so there is nothing to clear.
	        	return;
	        }
        } else {
            return;
        }

        // Reached only after an auto-play decision, whether or not a track actually started.
        shouldAutoPlay = false;
    }

    /**
     * The shuffle and repeat settings go to this named preferences file rather than the activity's
     * own preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only updates the controls while the service plays this playlist. The title is fetched only
     * when the cached title view is null, which happens after onStop or playTrack, the time shows
     * the service position or "0:00", the progress loop starts 1000 ms later when playing, and the
     * buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // Show the song title
                if (trackTitleText == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // Start the progress timer
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentText != null) {
                        // Starting the progress loop here and again later can leave two loops
                        // posted, each rescheduling itself until playback stops.
                        timeCurrentText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Show the right buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current
    // track and state when it is playing the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's current track is carried into a different instance only when both are the
        // same playlist; an unrelated service playlist causes an early return and keeps the
        // service untouched. If the service's index is -1 or no longer matches its current item,
        // the index is searched in the new playlist, first by item and then by uri; for example a
        // current item found at index 4 makes index 4 current.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();
                // Only a different instance needs its index carried over; the service already
                // holding newPlaylist itself just gets the player state below.
                if (playerPlaylist != newPlaylist) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            playerPlaylist.getItem(index),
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
                    // An index that wasn't found stays -1 and fails this check, so the new
                    // playlist's own current index is kept.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Sync the player state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered nowhere in this class and ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the service. Every broadcast is ignored unless the service
     * plays this playlist. State changes set the buttons, blinking and progress, and finish by
     * redrawing the list for the row indicator. Position updates move the seek bar and time,
     * now-playing text updates the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle only the intents for our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name, so the service must always send
                // a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Force the audio progress text to be shown
                        if (blinkTimer != null && timeCurrentText != null) {
                            blinkTimer.stop();
                            timeCurrentText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time text as the paused
                    // cue.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing already shows pause and resets progress to zero before audio
                    // starts, so a new track never shows the old time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentText != null) {
                            blinkTimer.stop();
                            timeCurrentText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Only Stopped looks the seek bar up again, so the other branches act on
                        // it only after a Stopped broadcast found it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Force the audio progress text to be shown
                        if (blinkTimer != null && timeCurrentText != null) {
                            blinkTimer.stop();
                            timeCurrentText.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the list so we see an indicator of the playing state next to the selected row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; a real title arriving while
                // stopped, after a real title was shown, is blanked to match the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorText != null) {
	                setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's
     * playlist with repeat reset to OFF and shuffle kept, sync it into the service and refresh the
     * list. PLAYLIST_NOT_LOADED starts an expansion instead. ERROR only stops the animation for
     * expanding errors, and PLAYLIST_SAVED is registered but changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so the service is only updated if it
                // had no playlist or held the old local one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist takes over the previous local
                // or service shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio132288_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter to display the new track list
                    refreshAdapter();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Show the play button state correctly
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resources are expanded instead, which
                // also saves the result.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist expandedPlaylist = Radio132288_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter to display the new track list
                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no expanded playlist was returned.
                stopRefreshAnimation();
            } else if ("com.fenvetor.alabama.Radio132288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String savedStatus =
                        intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (savedStatus != null) {
                    // valueOf throws for an unknown status name, so the manager must send a valid
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(savedStatus)) {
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
     * Receives the ringtone service's result broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No error...
            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
                // The service will display an appropriate error
            }
        }
    }
    
    /**
     * Reconciles the cache service's records with the files on disk and the player's state for
     * every playlist item, off the UI thread, and redraws the list when anything changed. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {
    	Radio132288 activity;

		@Override
        protected Object doInBackground(Object... params) {
        	boolean result = false;
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned so no redraw happens.
            if (activity.playlist != null && activity.audioCacheService != null) {
            	boolean keepCached = CacheSettings.isCachingEnabled();
            	boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
	                boolean isPlayingThisPlaylist =
	                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                // When the service plays another playlist, the empty item stands in for the
	                // current one, so no row is treated as current.
	                AudioItem currentItem = isPlayingThisPlaylist?
	                        activity.audioService.getCurrentItem() : AudioItem.empty();
	                int listSize = activity.playlist.size();
	                for (int i = 0; i < listSize; i++) {
	                    // Cancellation is checked once per item, so a cancelled run stops at the
	                    // next item boundary.
	                    if (isCancelled()) {
	                        break;
	                    }
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
		                    String urlKey = item.uri;
		                    boolean isCurrentItem = item.isSameAs(currentItem);
		                    if (activity.audioCacheService.containsItem(urlKey)) {
		                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlKey);
		                        // A row marked cached whose file no longer exists loses its flag;
		                        // because keepCached is part of the test, every cached flag is
		                        // cleared while caching is turned off.
		                        if (cacheItem.cached) {
		                            boolean isDownloaded2 = keepCached &&
		                                    activity.audioCacheService != null &&
		                                    cacheItem.filePath != null &&
		                                    cacheItem.filePath.length() > 0 &&
		                                    (new File(activity.audioCacheService.getFilePath(
		                                            cacheItem.filePath))).exists();
		                            if (!isDownloaded2) {
		                                // The kept file was deleted
		                                activity.audioCacheService.setCachedFlag(urlKey, false);
		                                result = true;
		                            }
		                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            boolean isDownloaded2 = keepCached &&
		                                    activity.audioCacheService != null &&
		                                    cacheItem.filePath != null &&
		                                    cacheItem.filePath.length() > 0 &&
		                                    (new File(activity.audioCacheService.getFilePath(
		                                            cacheItem.filePath))).exists();
		                            if (!isDownloaded2) {
		                                // The downloaded file was deleted
		                                activity.audioCacheService.setStatus(urlKey,
		                                        CacheItem.CacheState.NONE);
		                            } else {
		                                activity.audioCacheService.setCachedFlag(urlKey, true);
		                            }
		                            result = true;
		                        }
		                        CacheItem.CacheState savedState = cacheItem.state;
		                        // Queued items are queued again only with auto-download on and
		                        // only for downloadable, non-live items.
		                        if (autoDownload && savedState == CacheItem.CacheState.QUEUED) {
		                            if (item.isDownloadable() && !item.type.isLiveStream()) {
		                                activity.audioCacheService.queueDownload(item.uri);
		                            }
		                        } else if ((savedState == CacheItem.CacheState.PLAYING ||
		                        			savedState == CacheItem.CacheState.STREAMING)) {
		                            // PLAYING or STREAMING on anything other than the player's
		                            // current item of this playlist is left over from earlier
		                            // playback and is reset to STOPPED.
		                            if (!isPlayingThisPlaylist || !isCurrentItem) {
		                                activity.audioCacheService.setStatus(urlKey,
		                                        CacheItem.CacheState.STOPPED);
		                                result = true;
		                            }
		                        }
		                    }
		                    // Mark the current track with the player's state
		                    if (isPlayingThisPlaylist && isCurrentItem) {
		                        if (activity.audioService.isPlaying()) {
		                        	if (activity.audioService.isStreaming()) {
			                            activity.audioCacheService.setStatus(urlKey,
			                                    CacheItem.CacheState.STREAMING);
		                        	} else {
			                            activity.audioCacheService.setStatus(urlKey,
			                                    CacheItem.CacheState.PLAYING);
		                        	}
		                            result = true;
		                        } else if (activity.audioService.isPaused()) {
		                            activity.audioCacheService.setStatus(urlKey,
		                                    CacheItem.CacheState.PAUSED);
		                            result = true;
		                        }
		                    }
	                    }
	                }
                } else {
                	// We don't care what track is playing if there is no service connection!
                	int listSize = activity.playlist.size();
                	for (int i = 0; i < listSize; i++) {
                		if (isCancelled()) {
                			break;
                		}
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                    	final String urlKey = item.uri;
                    		if (activity.audioCacheService.containsItem(urlKey)) {
                    			CacheItem cacheItem = activity.audioCacheService.getCacheItem(urlKey);
                    			if (cacheItem.cached) {
                    				boolean isDownloaded2 = keepCached &&
                    						activity.audioCacheService != null &&
                    						cacheItem.filePath != null &&
                    						cacheItem.filePath.length() > 0 &&
                    						(new File(activity.audioCacheService.getFilePath(
                    								cacheItem.filePath))).exists();
                    				if (!isDownloaded2) {
                    					// The kept file was deleted
                    					activity.audioCacheService.setCachedFlag(urlKey, false);
                    					result = true; // remove the indicator
                    				}
                    			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    				boolean isDownloaded2 = keepCached &&
                    						activity.audioCacheService != null &&
                    						cacheItem.filePath != null &&
                    						cacheItem.filePath.length() > 0 &&
                    						(new File(activity.audioCacheService.getFilePath(
                    								cacheItem.filePath))).exists();
                    				if (!isDownloaded2) {
                    					// The downloaded file was deleted
                    					activity.audioCacheService.setStatus(urlKey,
                    							CacheItem.CacheState.NONE);
                    				} else {
                    					activity.audioCacheService.setCachedFlag(urlKey, true);
                    				}
                    				result = true;
                    			}
                    		}
	                    }
	                }
                }
            }

            return result;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Object okay) {
            // The Boolean returned by doInBackground decides whether the list is redrawn; a
            // cancelled task skips the redraw.
            boolean needUpdate = ((Boolean)okay).booleanValue();
            if (!isCancelled() && needUpdate) {
            	if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
            }
        }
    }
}
