/*
 * Turns milliseconds into a clock string with ASCII digits whatever the default locale.
 */
package com.fenvetor.alabama;

/**
 * Formats a playback position for the time view.
 */
public class TimeFormatter
{
	/**
	 * "m:ss", or "h:mm:ss" from an hour on; "0:00" for a negative (unknown) position.
	 */
	public static String format(int millis)
	{
		if(millis < 0) {
			return "0:00";
		}
		// Truncates to whole seconds: 3725000 gives 1 h, 2 min, 5 s, "1:02:05"; 65999 gives
		// "1:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if(hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
