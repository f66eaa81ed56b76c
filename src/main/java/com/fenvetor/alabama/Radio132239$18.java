/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132239$18 implements Runnable {
	final Radio132239 radio;

	Radio132239$18(Radio132239 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
