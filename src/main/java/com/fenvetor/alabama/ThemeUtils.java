/*
 * Resolves attributes against the context's theme; colours fall back to a given default when the
 * theme lacks the attribute.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
public class ThemeUtils
{
	/**
	 * The style that a theme attribute such as R.attr.toolbar_theme names, or 0.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final style; false when the theme
		// has no such attribute.
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context with a style laid over its theme.
	 */
	public static Context getThemedContext(Context context, int styleResId)
	{
		return new ContextThemeWrapper(context, styleResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context)
	{
		// Opaque white when the theme has no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, 0xffffffff);
	}

	/**
	 * The colour that tints controls (colorControlNormal), or the given default.
	 */
	public static int getTintColor(Context context, int defaultColor)
	{
		return getColor(context, android.support.v7.appcompat.R.attr.colorControlNormal, defaultColor);
	}

	public static int getPrimaryColor(Context context)
	{
		// -1 is 0xffffffff, opaque white, used when the theme has no colorPrimary.
		return getColor(context, android.support.v7.appcompat.R.attr.colorPrimary, -1);
	}

	private static int getColor(Context context, int attr, int defaultColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		}
		finally {
			// TypedArrays are pooled, so it is recycled even if getColor throws.
			a.recycle();
		}
	}
}
