/*
 * Looks screens up by their place in R.array.activity_000_classes and finds a title string by name
 * at run time.
 */
package com.fenvetor.alabama;

import android.content.Context;

/**
 * The names of the app's screens, as listed by the array activity_000_classes, each titled by
 * its string ClassName_activity_title.
 */
public class StationNames
{
	/**
	 * The index of the calling screen in the list, or 0 (the launcher) when it is not listed.
	 */
	public static int getDefaultIndex(Context context)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		for(int i = 0; i < classNames.length; i++) {
			// Matches the context's own class name, so a context that is not a listed activity
			// falls back to 0.
			if(classNames[i].equals(context.getClass().getName())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The title of the screen at index, or the app's name for an index out of the list.
	 */
	public static String getName(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if(index < 0 || index >= classNames.length) {
			return context.getString(R.string.app_name);
		}
		// Example: "com.fenvetor.alabama.Radio132233" gives "Radio132233", looked up as
		// "Radio132233_activity_title"; with no such string getIdentifier returns 0 and the simple
		// name is shown.
		String simpleName = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
		int id = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
		return id != 0 ? context.getString(id) : simpleName;
	}
}
