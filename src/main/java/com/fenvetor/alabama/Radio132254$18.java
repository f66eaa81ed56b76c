/*
 * Runnable that dismisses dialog 3, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132254_18 implements Runnable {
	
	final Radio132254 activity;

	Radio132254_18(final Radio132254 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
