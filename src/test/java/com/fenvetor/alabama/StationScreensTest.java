package com.fenvetor.alabama;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each station screen, opened from the launcher's drawer as the app starts: it can be left and come
 * back to, shows its station after the expand, plays, pauses and stops it, and shows its track info
 * from the station's server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Only 132239 takes the player over by itself while the launcher's station plays.
		return Arrays.asList(new Object[][] {
				{ "Radio132236", false }, { "Radio132237", false }, { "Radio132239", true },
				{ "Radio132240", false }, { "Radio132241", false }, { "Radio132242", false },
				{ "Radio132243", false }, { "Radio132244", false }, { "Radio132245", false },
				{ "Radio132246", false }, { "Radio132247", false }, { "Radio132248", false },
				{ "Radio132249", false }, { "Radio132250", false }, { "Radio132251", false },
				{ "Radio132252", false }, { "Radio132253", false }, { "Radio132254", false },
				{ "Radio132255", false }, { "Radio132256", false }, { "Radio132257", false },
				{ "Radio132258", false }, { "Radio132259", false }, { "Radio132260", false },
				{ "Radio132261", false }, { "Radio132262", false }, { "Radio132263", false },
				{ "Radio132264", false }, { "Radio132265", false }, { "Radio132266", false },
				{ "Radio132267", false }, { "Radio132268", false }, { "Radio132269", false },
				{ "Radio132270", false }, { "Radio132271", false }, { "Radio132272", false },
				{ "Radio132273", false }, { "Radio132274", false }, { "Radio132275", false },
				{ "Radio132276", false }, { "Radio132277", false }, { "Radio132278", false },
				{ "Radio132279", false }, { "Radio132280", false }, { "Radio132281", false },
				{ "Radio132282", false }, { "Radio132283", false }, { "Radio132284", false },
				{ "Radio132285", false }, { "Radio132286", false }, { "Radio132287", false },
				{ "Radio132288", false } });
	}

	private final String station;
	private final boolean playsByItself;
	private Host host;
	private ActivityController<Radio132233> launcher;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public StationScreensTest(String station, boolean playsByItself)
	{
		this.station = station;
		this.playsByItself = playsByItself;
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		launcher.pause().stop().destroy();
		host.close();
	}

	@SuppressWarnings("unchecked")
	private void openFromDrawer() throws Exception
	{
		host = new Host();
		launcher = Robolectric.buildActivity(Radio132233.class).setup();
		host.pump();
		String className = "com.fenvetor.alabama." + station;
		String[] classes = launcher.get().getResources().getStringArray(R.array.activity_000_classes);
		((ListView)launcher.get().findViewById(R.id.drawer_list)).performItemClick(null, Arrays.asList(classes).indexOf(className), 0);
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
		if(!playsByItself) {
			click(R.id.play);
		}
		assertTrue(audio.isPlaying());
		assertEquals(Host.streamUrl(station), audio.getCurrentItem().uri);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.stop);
		assertTrue(audio.isStopped());

		Host.server().setSongTitle("Song on " + station);
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.endsWith("Song on " + station));
	}
}
