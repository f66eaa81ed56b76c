/*
 * Dismisses the progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132246$18 implements Runnable {
    final Radio132246 owner;
	Radio132246$18(Radio132246 radio) {
        owner = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 shows progress.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
