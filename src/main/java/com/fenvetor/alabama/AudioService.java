/*
 * Runs playback as a started and bound service. onStartCommand turns the play, pause, stop, next
 * and previous actions into calls on a single MediaPlayer, and playlist managers hand in loaded
 * playlists through the static instance. Each play builds a fresh player, prepares it
 * asynchronously and starts it in onPrepared; completion advances the playlist, and errors stop
 * playback. Every state change goes through setState, which copies the state onto the playlist,
 * broadcasts it, starts or stops the once-a-second position broadcast and refreshes the
 * notification. stop releases the player, clears the notification and gives up audio focus.
 */
package com.fenvetor.alabama;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of a playlist with MediaPlayer. Screens bind to it for its state and
 * start it with the play / pause / stop / next / previous actions; it answers with local
 * broadcasts and keeps a notification of what it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState { Paused, Playing, Preparing, Stopped }

	/**
	 * Gets what a StreamInfoTask, AssetInfoTask or UrlInfoTask read (a ShoutcastInfo for a
	 * stream, a TrackInfo for a file), or hears that it read nothing, after the error code.
	 */
	public interface MetadataListener
	{
		void onGetMetadata(Object task, Object metadata);

		void onGetMetadataFailed(Object task);

		void setErrorCode(int errorCode);
	}

	private static final String ACTION_PREFIX = "com.fenvetor.alabama.audio.action.";
	private static final String BROADCAST_PREFIX = "com.fenvetor.alabama.broadcast.";
	private static final String EXTRA_PREFIX = "com.fenvetor.alabama.extra.";
	private static final String CHANNEL_ID = "com.fenvetor.alabama.audio";
	private static final int NOTIFICATION_ID = 1322;

	/** The running service, so the playlist managers can hand it their results. */
	private static AudioService instance;

	/** The kind of screen that drives the player; the radios set 3. */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean autoStart;
	/** A play request that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is set; -1 asks for the playlist's current item.
	 */
	private int pendingIndex = -1;
	private String nowPlayingText = "";
	/**
	 * Created with the service on the main thread, so work posted to it runs on that thread.
	 */
	private final Handler handler = new Handler();
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms only while Playing, so any other state ends the
			// loop; 65 s into a track it sends 65000.
			if(state == PlaybackState.Playing) {
				Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
				intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
				broadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist: a running service that has none, or an older copy of
	 * it, takes it.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		adopt(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		adopt(playlist);
	}

	private static void adopt(final Playlist loaded)
	{
		final AudioService service = instance;
		if(service != null && loaded != null) {
			// Posting to the service's handler means the playlist fields change only on that
			// thread, whichever thread called in.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						// The playlist that a play request was waiting for.
						service.playlist = loaded;
						service.pendingPlaylistId = null;
						service.play(service.pendingIndex);
					}
					else if(service.playlist == null || (service.playlist.isSamePlaylist(loaded) && service.state == PlaybackState.Stopped)) {
						service.playlist = loaded;
					}
				}
			});
		}
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The position in the current track in milliseconds, or -1 with nothing playing or paused.
	 */
	public int getPosition()
	{
		// The position is read from the player only while it is Playing or Paused, that is, once
		// it has been prepared.
		if(player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/**
	 * Whether playback resumes by itself when the audio focus comes back after a short loss. A
	 * screen that pauses or stops on the user's word turns it off.
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	/**
	 * Puts the current track back to its start, dropping the progress made in it.
	 */
	public void stopPlayback()
	{
		// Ignored while Preparing or Stopped; the state is unchanged, so a playing track goes on
		// playing from its start.
		if(player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(0);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
			broadcast(intent);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent counts as no action.
		String action = intent != null ? intent.getAction() : null;
		if(getPlayAction().equals(action)) {
			// Without the extra, the previous playerType is kept.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// The request waits only when a playlist id is given, that id is not the current
			// playlist's and a load intent exists; otherwise the current playlist plays, whatever
			// id was asked for.
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
				// The playlist is not here: its manager loads it, and the play request waits.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				sendPendingIntent(loadIntent);
			}
			else {
				play(index);
			}
		}
		else if(getPauseAction().equals(action)) {
			pause();
		}
		else if(getStopAction().equals(action)) {
			stop();
		}
		else if(getNextAction().equals(action)) {
			// play runs only when next reports that the playlist moved.
			if(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		else if(getPreviousAction().equals(action)) {
			if(playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void sendPendingIntent(PendingIntent pendingIntent)
	{
		try {
			pendingIntent.send();
		}
		catch(PendingIntent.CanceledException ex) {
			// A cancelled load intent drops the waiting request, so a later playlist is not
			// mistaken for it.
			pendingPlaylistId = null;
			broadcastError(ex.toString());
		}
	}

	/**
	 * Plays the playlist's item at index, or its current item for -1. A paused track at that
	 * index resumes.
	 */
	private void play(int index)
	{
		if(playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if(index == -1) {
			// -1 with an invalid current index, such as -1 itself, starts from 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		if(!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// Resuming reuses the prepared player instead of preparing the same track again.
		if(state == PlaybackState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
			requestFocus();
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new one is made, so at most one player exists at a
		// time.
		releasePlayer();
		currentItem = item;
		// TRACK_CHANGED and the new now-playing text go out before preparing, so screens update
		// while the track loads.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		setNowPlayingText(item.title);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(item.isAsset()) {
				// Asset names are relative to the playlist's folder: folder "music" and uri
				// "a.mp3" open "music/a.mp3".
				String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once; onPrepared starts playback later.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch(IOException ex) {
			// A failed open leaves no player behind and reports the track's title.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.could_not_open_file, item.title));
		}
	}

	private void pause()
	{
		if(state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
	}

	private void releasePlayer()
	{
		if(player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that is no longer the current one are ignored.
		if(mp == player) {
			requestFocus();
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(mp == player) {
			if(playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
				AudioItem next = playlist.getCurrentItem();
				// When the playlist stays on the same track, for example when repeating one, the
				// prepared player is rewound and restarted, and the state stays Playing.
				if(AudioItem.areSame(next, currentItem)) {
					mp.seekTo(0);
					mp.start();
				}
				else {
					play(playlist.getCurrentIndex());
				}
			}
			else {
				// With no next track, playback stops entirely and the notification is cleared.
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcastError(getString(R.string.could_not_open_file, title));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void requestFocus()
	{
		((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// A short loss sets autoStart so the matching gain resumes playback; a full loss pauses
		// without it and stays paused; changes not tested here, such as a request to duck, leave
		// playback as it is.
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
			pause();
			autoStart = true;
		}
		else if(focusChange == AudioManager.AUDIOFOCUS_GAIN && autoStart && state == PlaybackState.Paused) {
			autoStart = false;
			player.start();
			setState(PlaybackState.Playing);
		}
		else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if(playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
		// Removing first keeps at most one position loop queued, even when Playing is set twice.
		handler.removeCallbacks(positionUpdater);
		if(newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		// Stopped posts no notification; stop cancels the one shown.
		if(newState != PlaybackState.Stopped) {
			postNotification();
		}
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shows what plays; a tap opens the screen that owns the playlist.
	 */
	private void postNotification()
	{
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an existing channel again changes nothing, so this repeats on every post.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Not ongoing while paused, so the user can swipe a paused notification away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(state != PlaybackState.Paused);
		if(playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			// A tap opens the owner screen with fromNotification set to true.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onDestroy()
	{
		// stop releases the player, cancels the notification and abandons focus before the
		// instance is cleared.
		stop();
		if(instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
