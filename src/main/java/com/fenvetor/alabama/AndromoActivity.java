/*
 * Gives every screen a shared frame. onCreate lets the subclass set its layout, then makes the
 * toolbar the action bar or hides it. It also fills the navigation drawer with one row per class
 * name from getParentClassNamesArray. A tapped row starts that screen by class name. The drawer
 * toggle, the up arrow and the back key all work through the drawerLayout and drawerToggle fields
 * set up there. After creation, the toolbar colour hook runs, and the ad hook runs on a later pass
 * of the main thread.
 */
package com.fenvetor.alabama;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: sets the screen's layout, hosts its toolbar and the navigation drawer
 * that lists the app's screens, and offers the hooks each screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen can reach its parent screens in a navigation style.
	 */
	public static class ActivityHelper
	{
		/**
		 * In the "material" style the parents are the other screens of the drawer; they are
		 * reachable when the drawer lists any.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// Any other style, null included, means no parent is reachable.
			if(!"material".equals(style)) {
				return false;
			}
			// True as soon as one listed class differs from this screen's own: {A, B} seen from A
			// gives true, while {A} seen from A gives false.
			for(String name : activity.getParentClassNamesArray()) {
				if(!name.equals(activity.getClass().getName())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Null when the layout has no drawer_layout; every use checks for that.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * Set only when setUpDrawer attaches a toggle, so it stays null on detail screens and on
	 * screens whose drawer is locked.
	 */
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Sets the screen's layout with setContentView(int).
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called once the toolbar's colour is known, with that colour (-1 for none) and a text
	 * colour (-1: the toolbar theme's).
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	/**
	 * Called once the screen is shown, to load its ads.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, which search the layout it sets.
		setContentView();
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if(toolbar != null) {
			if(isToolbarEnabled()) {
				setSupportActionBar(toolbar);
			}
			else {
				// A disabled toolbar is hidden rather than made the action bar, so
				// getSupportActionBar then gives only what the theme provides.
				toolbar.setVisibility(View.GONE);
			}
		}
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		if(drawerLayout != null) {
			setUpDrawer(toolbar);
		}
	}

	private void setUpDrawer(Toolbar toolbar)
	{
		// Row i of the list launches classNames[i], so the titles have to come in the same order
		// as the class names.
		final String[] classNames = getParentClassNamesArray();
		String[] titles = new String[classNames.length];
		for(int i = 0; i < classNames.length; i++) {
			titles[i] = StationNames.getName(this, i);
		}
		ListView list = (ListView)findViewById(R.id.drawer_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawerLayout.closeDrawer(GravityCompat.START);
				// Tapping the row of the screen already shown only closes the drawer instead of
				// starting a second copy.
				if(!classNames[position].equals(AndromoActivity.this.getClass().getName())) {
					startActivity(new Intent().setClassName(AndromoActivity.this, classNames[position]));
				}
			}
		});
		// The toggle needs a toolbar in use and is only for a top-level screen that has other
		// screens to reach.
		if(toolbar != null && isToolbarEnabled() && !isDetailActivity() && isParentReachable()) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
			drawerLayout.addDrawerListener(drawerToggle);
			// syncState sets the toggle's icon from whether the drawer is open right now.
			drawerToggle.syncState();
		}
		else {
			// Locked closed, the drawer cannot be swiped open on screens without the toggle.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			if(isDetailActivity() && getSupportActionBar() != null) {
				// The up arrow shown here is handled in onOptionsItemSelected, which finishes the
				// screen.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getPrimaryColor(this), -1);
		// Posting to the decor view delays the ad load until the main thread has finished the
		// current lifecycle callbacks; the isFinishing check skips it for a screen closed
		// meanwhile.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if(!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	public void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Completes a screen's options menu. The base screen adds no items of its own; the flag is
	 * for a screen that shows its parent screens in the menu, which none of the radios does.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showParentScreens)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle gets the home button first; without a toggle, home on a detail screen goes
		// back by finishing.
		if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if(item.getItemId() == android.R.id.home && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer before it ever leaves the screen.
		if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}
}
