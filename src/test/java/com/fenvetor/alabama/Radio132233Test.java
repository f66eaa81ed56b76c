/*
 * Each test starts from the launcher screen fully set up and pumped, so its first expand has run
 * and AudioService is already playing the station. The helpers perform one action and then pump,
 * so the services and broadcasts it triggers settle before the assertions. AudioService comes from
 * the Host, the same instance the screen binds to. The station server is shared with every other
 * test, so tests that change it set or restore its state themselves.
 */
package com.fenvetor.alabama;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen's jobs, through the screen and the services as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio132233Test
{
	private Host host;
	private ActivityController<Radio132233> controller;
	private Radio132233 screen;
	private AudioService audio;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// The same instance the Host registered for binding, so assertions see what the screen
		// controls.
		audio = host.service(AudioService.class);
		controller = Robolectric.buildActivity(Radio132233.class).setup();
		screen = controller.get();
		// Lets the work the screen started during setup finish, including the expand and the start
		// of playback.
		host.pump();
	}

	@After
	public void tearDown()
	{
		// The screen goes first so it is torn down while the services it uses still exist.
		controller.pause().stop().destroy();
		host.close();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void menu(int id)
	{
		// Calls the screen's handler directly with the toolbar's own item instead of clicking it.
		screen.onOptionsItemSelected(toolbarItem(id));
		host.pump();
	}

	private MenuItem toolbarItem(int id)
	{
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void contextAction(int group, int position)
	{
		// RoboMenuItem takes the position as its item id. The screen receives the group and id
		// just as a context menu would deliver them.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.pump();
	}

	private String nowPlaying()
	{
		return ((TextView)screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void startShowsTheExpandedStationAndPlaysIt()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// The station's PLS names one entry, so the list has exactly one row, titled "Station
		// 132233".
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Station 132233", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Station 132233", screen.getTitle().toString());
		assertTrue(audio.isPlaying());
		assertEquals(Host.streamUrl("Radio132233"), audio.getCurrentItem().uri);
		assertEquals("Station 132233", nowPlaying());
		NotificationManager notifications = (NotificationManager)screen.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Station 132233", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void controlsPauseResumeStopAndSkip()
	{
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.stop);
		assertTrue(audio.isStopped());
		// Stopping clears the now-playing text.
		assertEquals("", audio.getNowPlayingText());
		click(R.id.next);
		// With a one-item playlist, next and prev both stay at index 0.
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		click(R.id.play);
		click(R.id.next);
		assertTrue(audio.isPlaying());
		assertEquals("Station 132233", nowPlaying());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenu()
	{
		// Shuffle toggles: SHUFFLE, then SEQUENTIAL, then SHUFFLE again. Repeat cycles OFF →
		// ONE_TRACK → ALL_TRACKS → OFF.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		// The repeat mode chosen from the menu is stored as its name under REPEAT_MODE.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.fenvetor.alabama.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void refreshExpandsAgainWithProgress()
	{
		// The count is read first because the server and its counts are shared with earlier tests.
		// A refresh should add exactly one playlist fetch.
		int fetches = Host.server().getRequestCount("/Radio132233.pls");
		screen.onOptionsItemSelected(toolbarItem(R.id.refresh));
		// The refresh item shows its progress view until the expand finishes, and pumping
		// collapses it.
		assertTrue(MenuItemCompat.isActionViewExpanded(toolbarItem(R.id.refresh)));
		host.pump();
		assertFalse(MenuItemCompat.isActionViewExpanded(toolbarItem(R.id.refresh)));
		assertEquals(fetches + 1, Host.server().getRequestCount("/Radio132233.pls"));
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 132233 " + Host.streamUrl("Radio132233"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheStationsStatus() throws Exception
	{
		// The status line separates its fields with commas, with the title last. This title checks
		// that commas inside the title are kept.
		Host.server().setSongTitle("Song, with a comma");
		contextAction(6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String title = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.endsWith("Song, with a comma"));
		String stream = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		// The server reports 128 kbit/s and a maximum of 32 listeners.
		assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertTrue(stream, stream.contains(screen.getString(R.string.metadata_max_listeners, 32)));
	}

	@Test
	public void trackInfoWithTheServerDownShowsTheTitleAlone() throws Exception
	{
		// The finally block restarts the server on the same port, so later tests find it up even
		// if the action throws.
		Host.server().stop();
		try {
			contextAction(6, 0);
		}
		finally {
			Host.server().start();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Station 132233", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		// With no status from the server, the dialog hides the stream details and shows the
		// station's title alone.
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void drawerListsTheScreensAndStartsTheChosenOne()
	{
		ListView drawer = (ListView)screen.findViewById(R.id.drawer_list);
		String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, drawer.getAdapter().getCount());
		assertEquals("Station 132233", drawer.getAdapter().getItem(0));
		drawer.performItemClick(null, 0, 0);
		// Row 0 is this screen itself, so choosing it starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
		if(classes.length > 1) {
			drawer.performItemClick(null, 1, 1);
			assertEquals(classes[1], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void errorToastsWithoutTrackOrPlaylist()
	{
		// No item can be selected for this context action, so only the error toast is expected.
		contextAction(4, 5);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		screen.showDialog(3);
		host.pump();
		assertEquals(screen.getString(R.string.no_selected_track), ShadowToast.getTextOfLatestToast());
	}
}
