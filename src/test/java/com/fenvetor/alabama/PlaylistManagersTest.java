/*
 * Runs the per-station playlist managers directly as IntentServices. A test builds a request
 * intent and handle runs it through a new controller. The main looper is then idled so the local
 * broadcasts arrive, and the broadcast's action suffix and STATUS extra are checked. listen must
 * be called before handle, which returns the first broadcast received. Current playlists are
 * static on the manager classes and outlive a request, so each test sets or clears the one it
 * relies on.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers as the screens drive them: intents in, local broadcasts out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Extra keys share one prefix for every station. Action names embed the station name instead.
	 */
	private static final String EXTRA = "com.fenvetor.alabama.PlaylistManager.extra.";

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private void listen(String station)
	{
		IntentFilter filter = new IntentFilter();
		// For example:
		// "com.fenvetor.alabama.Radio132233.PlaylistManager.broadcast.PLAYLIST_SAVED".
		for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction("com.fenvetor.alabama." + station + ".PlaylistManager.broadcast." + name);
		}
		// A filter matches only if every category on the intent is in the filter, so broadcasts
		// carrying the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Intent request(String station, String action)
	{
		return new Intent("com.fenvetor.alabama." + station + ".PlaylistManager.action." + action);
	}

	@SuppressWarnings("unchecked")
	private Intent handle(String station, Intent intent) throws Exception
	{
		// For example, "Radio132247" loads the class
		// "com.fenvetor.alabama.Radio132247_PlaylistManager".
		Class<IntentService> managerClass = (Class<IntentService>)Class.forName("com.fenvetor.alabama." + station + "_PlaylistManager");
		intent.setClass(Host.app(), managerClass);
		// Cleared so that index 0 is the first broadcast caused by this request. If no broadcast
		// was sent, the get below throws.
		broadcasts.clear();
		Robolectric.buildIntentService(managerClass, intent).create().handleIntent().destroy();
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so none
		// arrive until it idles.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(0);
	}

	private String last(Intent broadcast)
	{
		// For example, "...broadcast.PLAYLIST_EXPANDED" gives "PLAYLIST_EXPANDED".
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	private Intent expand(String station, String filename)
	{
		// The seed is given to two managers because the tests expand for two stations. Every
		// station uses the Radio132233 track arrays.
		Playlist seed = new Playlist.PlaylistExpander(station, "Station").build();
		Intent intent = request(station, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio132233_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio132233_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio132233_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio132233_track_types);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Radio132233_PlaylistManager.setCurrentPlaylist(seed);
		Radio132247_PlaylistManager.setCurrentPlaylist(seed);
		return intent;
	}

	@Test
	public void expandFetchesTheStationPlaylistAndSavesIt() throws Exception
	{
		listen("Radio132233");
		AudioService audio = host.service(AudioService.class);
		// With SAVE_AFTER_EXPANDING set, one request gives two broadcasts: EXPANDED first, then
		// SAVED. The expanded playlist also reaches AudioService.
		Intent expanded = handle("Radio132233", expand("Radio132233", "saved.json"));
		assertEquals(Host.streamUrl("Radio132233"), audio.getPlaylist().getItem(0).uri);
		assertEquals("PLAYLIST_EXPANDED", last(expanded));
		assertEquals("PLAYLIST_SAVED", last(broadcasts.get(1)));
		Playlist playlist = Radio132233_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, playlist.size());
		assertEquals(Host.streamUrl("Radio132233"), playlist.getItem(0).uri);
		assertEquals(AudioItem.Type.STREAM, playlist.getItem(0).type);

		// Cleared so the playlist checked after LOAD can only have come from the file saved above.
		Radio132233_PlaylistManager.setCurrentPlaylist(null);
		Intent load = request("Radio132233", "LOAD");
		load.putExtra(EXTRA + "FILENAME", "saved.json");
		assertEquals("PLAYLIST_LOADED", last(handle("Radio132233", load)));
		assertEquals(Host.streamUrl("Radio132233"), Radio132233_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception
	{
		listen("Radio132247");
		Intent load = request("Radio132247", "LOAD");
		load.putExtra(EXTRA + "FILENAME", "missing.json");
		Intent missing = handle("Radio132247", load);
		assertEquals("PLAYLIST_NOT_LOADED", last(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// The timestamp is 2 × 86400000 ms (two days) old, and MAX_AGE_MILLISECS below allows one
		// day, so the load reports STALE rather than loading.
		JSONObject old = new JSONObject().put("timestamp", System.currentTimeMillis() - 2 * 86400000L).put("id", "old");
		FileOutputStream out = Host.app().openFileOutput("old.json", Context.MODE_PRIVATE);
		out.write(old.toString().getBytes("UTF-8"));
		out.close();
		load.putExtra(EXTRA + "FILENAME", "old.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		Intent stale = handle("Radio132247", load);
		assertEquals("PLAYLIST_NOT_LOADED", last(stale));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadWithoutFilenameIsAnError() throws Exception
	{
		listen("Radio132288");
		Intent load = request("Radio132288", "LOAD");
		// An empty filename is reported as ERROR with ERROR_LOADING, not as NOT_FOUND.
		load.putExtra(EXTRA + "FILENAME", "");
		Intent error = handle("Radio132288", load);
		assertEquals("ERROR", last(error));
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception
	{
		listen("Radio132254");
		Intent load = request("Radio132254", "LOAD").setClass(Host.app(), Radio132254_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", "any.json");
		// The controller is built with the LOAD intent but not yet handled, so CANCEL reaches the
		// manager before the load runs.
		IntentServiceController<Radio132254_PlaylistManager> controller = Robolectric.buildIntentService(Radio132254_PlaylistManager.class, load).create();
		controller.get().onStartCommand(request("Radio132254", "CANCEL"), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the last broadcast, since handle is not used here and the list is not cleared.
		Intent cancelled = broadcasts.get(broadcasts.size() - 1);
		assertEquals("ERROR", last(cancelled));
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertNull(Radio132254_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandWithoutSeedPlaylistIsAnError() throws Exception
	{
		listen("Radio132247");
		Intent intent = expand("Radio132247", "x.json");
		// Cleared after expand, which sets the seed, so the manager has no playlist to expand.
		Radio132247_PlaylistManager.setCurrentPlaylist(null);
		Intent error = handle("Radio132247", intent);
		assertEquals("ERROR", last(error));
		assertNotNull(error.getStringExtra(EXTRA + "STATUS"));
	}
}
