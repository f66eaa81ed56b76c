package com.fenvetor.alabama;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Station 132240's screen, opened from the launcher's drawer as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio132240Test
{
	private Host host;
	private ActivityController<Radio132233> launcher;
	private ActivityController<Radio132240> controller;
	private Radio132240 screen;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		launcher = Robolectric.buildActivity(Radio132233.class).setup();
		host.pump();
		ListView drawer = (ListView)launcher.get().findViewById(R.id.drawer_list);
		int index = Arrays.asList(launcher.get().getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio132240.class.getName());
		drawer.performItemClick(null, index, index);
		Intent started = shadowOf(launcher.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(Radio132240.class, started).setup();
		screen = controller.get();
		host.pump();
	}

	@After
	public void tearDown()
	{
		controller.pause().stop().destroy();
		launcher.pause().stop().destroy();
		host.close();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.pump();
	}

	@Test
	public void showsItsStationPlaysStopsAndShowsTrackInfo()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals("Station 132240", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		AudioService audio = host.service(AudioService.class);
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(Host.streamUrl("Radio132240"), audio.getCurrentItem().uri);
		click(R.id.stop);
		assertTrue(audio.isStopped());

		Host.server().setSongTitle("Song on 132240");
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.endsWith("Song on 132240"));
	}
}
