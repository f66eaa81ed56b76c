package com.fenvetor.alabama;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service of the original app, which can't be had here: it loads no ads and
 * leaves the screen's ad area empty, so that the screens' calls run.
 */
public class AdManager
{
	/**
	 * Would fill the screen's ad area with a banner; the stand-in leaves it empty.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	/**
	 * Would refresh the ads when a screen comes back; the stand-in has none.
	 */
	public static void onActivityRestart()
	{
	}
}
