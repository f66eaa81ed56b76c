/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Radio132277 radio;

	TrackInfoFailedTask(Radio132277 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
