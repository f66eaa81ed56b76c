/*
 * Reads the player type from the app's default shared preferences and falls back to STREAM when
 * the key is unset.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public class PodcastPreferences
{
	/**
	 * The "player_type" setting; streaming unless set otherwise.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// If the stored name matches no PlayerType constant, valueOf throws
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
