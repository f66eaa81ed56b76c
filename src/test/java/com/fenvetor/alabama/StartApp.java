/*
 * Starts the launcher screen the same way the tests do and pumps until nothing is left to run. It
 * then prints the toolbar title, each shown row's title and description, the now-playing text, the
 * time, and every drawer entry. It asserts nothing, so it fails only if setting up, pumping or
 * reading a view throws.
 */
package com.fenvetor.alabama;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app's launcher screen under Robolectric, its host here, with the
 * stand-in station server, and prints what the screen shows.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		ActivityController<Radio132233> controller = Robolectric.buildActivity(Radio132233.class).setup();
		host.pump();
		Radio132233 screen = controller.get();
		StringBuilder out = new StringBuilder("\n=== " + screen.getClass().getSimpleName() + " ===\n");
		out.append("Toolbar: ").append(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows laid out, which may be fewer than the adapter's
		// items.
		for(int i = 0; i < list.getChildCount(); i++) {
			out.append("Row ").append(i + 1).append(": ")
					.append(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText()).append(" - ")
					.append(((TextView)list.getChildAt(i).findViewById(R.id.row_description)).getText()).append('\n');
		}
		out.append("Now playing: ").append(((TextView)screen.findViewById(R.id.track_title)).getText()).append('\n');
		out.append("Time: ").append(((TextView)screen.findViewById(R.id.time_current)).getText()).append('\n');
		ListView drawer = (ListView)screen.findViewById(R.id.drawer_list);
		for(int i = 0; i < drawer.getAdapter().getCount(); i++) {
			out.append("Drawer: ").append(drawer.getAdapter().getItem(i)).append('\n');
		}
		System.out.println(out);
		// The screen is torn down before the Host so it goes while the services it uses still
		// exist.
		controller.pause().stop().destroy();
		host.close();
	}
}
