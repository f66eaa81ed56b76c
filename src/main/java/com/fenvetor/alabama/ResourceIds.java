/*
 * Exposes the generated ScrimInsetsFrameLayout styleable array through its own nested class.
 */
package com.fenvetor.alabama;

/**
 * Resource ids that the views read by a name of their own.
 */
public class ResourceIds
{
	public static class Styleables
	{
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
