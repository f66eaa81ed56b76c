/*
 * Each test starts from setUp: external storage is mounted, the local Host is started, TRACK gets
 * a fake media entry and a playlist with TRACK then MISSING is saved before Radio132233 is built.
 * Tests drive the screen's context menu with a group and list position and call host.pump to let
 * services, tasks and broadcasts run before asserting.
 */
package com.fenvetor.alabama;

import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Caching a file track and setting it as a tone, driven from the launcher screen with a saved
 * playlist that holds a file track.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheAndRingtoneTest
{
	private static final String TRACK = "http://127.0.0.1:" + Host.STATION_PORT + "/tracks/song.wav";
	/**
	 * The tests expect no file at this path, so downloading it ends in ERROR.
	 */
	private static final String MISSING = "http://127.0.0.1:" + Host.STATION_PORT + "/missing.wav";

	private Host host;
	private ActivityController<Radio132233> controller;
	private Radio132233 screen;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// Lets Robolectric's MediaPlayer prepare TRACK, 1000 ms long, with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Playlist saved = new Playlist();
		saved.id = "Radio132233/radio_playlist_516169_504518_132233";
		saved.items.add(new AudioItem(TRACK, "Song", "A file track", AudioItem.Type.FILE));
		saved.items.add(new AudioItem(MISSING, "Gone", "A track the server lacks", AudioItem.Type.FILE));
		// Saved before the activity is built so the screen loads it on start; position 0 is TRACK,
		// position 1 is MISSING.
		new Playlist.PlaylistLoader(saved).save(Host.app(), "Radio132233_playlist.json");
		controller = Robolectric.buildActivity(Radio132233.class).setup();
		screen = controller.get();
		host.pump();
	}

	@After
	public void tearDown()
	{
		// Takes the activity through pause, stop and destroy before the host closes.
		controller.pause().stop().destroy();
		host.close();
	}

	private void contextAction(int group, int position)
	{
		// The item id is the list position and the group id selects the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.pump();
	}

	@Test
	public void downloadCachesTheTrackAndDeleteRemovesIt()
	{
		RoboMenuItem download = new RoboMenuItem(0);
		download.setGroupId(12);
		screen.onContextItemSelected(download);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Started by hand with the intent the screen queued, so the foreground notification can be
		// checked before pump runs the download.
		cache.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
		Notification notification = shadowOf(cache).getLastForegroundNotification();
		assertEquals(screen.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
		host.pump();
		CacheItem item = cache.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(cache.getFilePath(TRACK));
		// The whole served file must be on disk.
		assertEquals(16044, file.length());
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Downloading a track already cached does not start the foreground notification again.
		contextAction(12, 0);
		assertTrue(shadowOf(cache).isForegroundStopped());

		contextAction(19, 0);
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(TRACK).cached);
	}

	@Test
	public void cacheMapSurvivesSaveAndLoad()
	{
		contextAction(12, 0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.startService(new Intent("com.fenvetor.alabama.AudioCache.action.SAVE_CACHE", null, cache, AudioCacheService.class)
				.putExtra("com.fenvetor.alabama.extra.FILENAME", "saved_cache.dat"));
		// Each service call is pumped before the next, so the save has finished before the load
		// starts.
		host.pump();
		AudioCacheService.registerCache("saved_cache.dat", null);
		cache.startService(new Intent("com.fenvetor.alabama.AudioCache.action.LOAD_CACHE", null, cache, AudioCacheService.class)
				.putExtra("com.fenvetor.alabama.extra.FILENAME", "saved_cache.dat"));
		host.pump();
		AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
		assertNotNull(loaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(TRACK));
	}

	@Test
	public void downloadOfAMissingTrackEndsInError()
	{
		contextAction(12, 1);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// contextAction already pumped, so the failed download is finished.
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(MISSING).state);
		assertFalse(new File(cache.getFilePath(MISSING)).exists());
	}

	@Test
	public void setAsToneSetsEachDefaultSound()
	{
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for(int type : types) {
			Intent intent = new Intent(screen, SetRingtoneService.class);
			// A FILE item with an http uri, so each request fetches the track from the server
			// again.
			intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", new AudioItem(TRACK, "Song", "", AudioItem.Type.FILE));
			intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
			screen.startService(intent);
			host.pump();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		}
		// At least one request per type, since each run copies the track anew.
		assertTrue(Host.server().getRequestCount("/tracks/song.wav") >= 3);
	}
}
