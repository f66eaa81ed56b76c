/*
 * Runs one Robolectric test per station screen, driven by the name and flag pairs from screens().
 * Each run builds a Host, sets up the launcher activity and clicks the drawer item whose class
 * name matches the station. It then builds the screen from the intent that click recorded. Each
 * action is followed by host.pump() before its effects are asserted. tearDown destroys both
 * activities and closes the host that openFromDrawer created, so the test calls openFromDrawer
 * first.
 */
package com.fenvetor.alabama;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each station screen, opened from the launcher's drawer as the app starts: it can be left and come
 * back to, shows its station after the expand, plays, pauses and stops it, turns shuffle on and off
 * and steps through the repeat modes where it has them, and shows its track info from the station's
 * server (and, on 132258, a file's tags).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest
{
	/**
	 * The "{0}" name labels each run with the station's class name, and each row is passed to the
	 * constructor as (station, hasModes) in that order.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// The second value: the screen has the shuffle and repeat indicators.
		return Arrays.asList(new Object[][] {
				{ "Radio132236", true }, { "Radio132237", true }, { "Radio132239", true },
				{ "Radio132240", true }, { "Radio132241", false }, { "Radio132242", false },
				{ "Radio132243", false }, { "Radio132244", true }, { "Radio132245", false },
				{ "Radio132246", false }, { "Radio132247", true }, { "Radio132248", true },
				{ "Radio132249", true }, { "Radio132250", true }, { "Radio132251", false },
				{ "Radio132252", false }, { "Radio132253", false }, { "Radio132254", false },
				{ "Radio132255", false }, { "Radio132256", true }, { "Radio132257", true },
				{ "Radio132258", true }, { "Radio132259", true }, { "Radio132260", true },
				{ "Radio132261", true }, { "Radio132262", true }, { "Radio132263", false },
				{ "Radio132264", true }, { "Radio132265", true }, { "Radio132266", true },
				{ "Radio132267", false }, { "Radio132268", false }, { "Radio132269", true },
				{ "Radio132270", false }, { "Radio132271", true }, { "Radio132272", false },
				{ "Radio132273", true }, { "Radio132274", true }, { "Radio132275", false },
				{ "Radio132276", true }, { "Radio132277", true }, { "Radio132278", false },
				{ "Radio132279", true }, { "Radio132280", true }, { "Radio132281", true },
				{ "Radio132282", true }, { "Radio132283", true }, { "Radio132284", true },
				{ "Radio132285", true }, { "Radio132286", true }, { "Radio132287", true },
				{ "Radio132288", true } });
	}

	/**
	 * Simple class name of the screen under com.fenvetor.alabama; the expected row title takes its
	 * text after the first five characters, so "Radio132236" expects "Station 132236".
	 */
	private final String station;
	/**
	 * When false, the shuffle and repeat clicks are skipped, since those indicators are absent
	 * from such screens.
	 */
	private final boolean hasModes;
	private Host host;
	/**
	 * Kept so that tearDown can destroy the launcher that started the station screen.
	 */
	private ActivityController<Radio132233> launcher;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public StationScreensTest(String station, boolean hasModes)
	{
		this.station = station;
		this.hasModes = hasModes;
	}

	@After
	public void tearDown()
	{
		// The station screen is torn down before the launcher, and the host is closed only after
		// both activities are destroyed.
		controller.pause().stop().destroy();
		launcher.pause().stop().destroy();
		host.close();
	}

	/**
	 * Class.forName returns Class<?>, so the cast to an Activity subclass is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private void openFromDrawer() throws Exception
	{
		host = new Host();
		launcher = Robolectric.buildActivity(Radio132233.class).setup();
		host.pump();
		String className = "com.fenvetor.alabama." + station;
		// The drawer position is the index of the full class name in this array; the click uses
		// that index as the item position.
		String[] classes = launcher.get().getResources().getStringArray(R.array.activity_000_classes);
		((ListView)launcher.get().findViewById(R.id.drawer_list)).performItemClick(null, Arrays.asList(classes).indexOf(className), 0);
		// Robolectric records the intent instead of launching it, so the screen is built from that
		// intent and receives whatever the drawer put in it.
		Intent started = shadowOf(launcher.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity((Class<? extends Activity>)Class.forName(className), started).setup();
		screen = controller.get();
		host.pump();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.pump();
	}

	@Test
	public void showsItsStationPlaysStopsAndShowsTrackInfo() throws Exception
	{
		openFromDrawer();
		// Leaving the screen and coming back before anything plays on it.
		controller.pause().stop().restart().start().resume();
		host.pump();
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals("Station " + station.substring(5), ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		AudioService audio = host.service(AudioService.class);
		click(R.id.play);
		assertTrue(audio.isPlaying());
		// The playing item must point at the stream URL that Host gives for this station.
		assertEquals(Host.streamUrl(station), audio.getCurrentItem().uri);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.stop);
		assertTrue(audio.isStopped());
		// Two presses on each indicator must leave shuffle at SEQUENTIAL and repeat at ALL_TRACKS.
		if(hasModes) {
			click(R.id.indicator_shuffle);
			click(R.id.indicator_shuffle);
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
			click(R.id.indicator_repeat);
			click(R.id.indicator_repeat);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		}

		// The title is set on the server before the info action, so the dialog can only show it by
		// reading it from the server.
		Host.server().setSongTitle("Song on " + station);
		RoboMenuItem info = new RoboMenuItem(0);
		// Group id 6 on an item with id 0 is what selects the track info action in
		// onContextItemSelected.
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
		// The title is passed as the message, so a failure shows what the dialog actually
		// displayed.
		assertTrue(title, title.endsWith("Song on " + station));

		if(station.equals("Radio132258")) {
			// This screen shows a file's tags too.
			String track = "http://127.0.0.1:" + Host.STATION_PORT + "/tracks/tagged.wav";
			// Registers an artist tag for this URL, which the shadow retriever returns when it is
			// given that data source.
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
			// Robolectric prepares a managed dialog only when it creates it.
			screen.removeDialog(2);
			((Radio132258)screen).pendingItem = new AudioItem(track, "Tagged", "", AudioItem.Type.FILE);
			screen.showDialog(3);
			host.pump();
			assertEquals("Tag artist", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
		}
	}
}
