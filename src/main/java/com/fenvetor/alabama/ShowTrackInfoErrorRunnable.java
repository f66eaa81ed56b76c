/*
 * Runnable that removes dialog 3 from the given Radio132273 and shows a long toast saying track
 * info is unavailable.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio132273 radio;
	ShowTrackInfoErrorRunnable(Radio132273 r) {
		radio = r;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
