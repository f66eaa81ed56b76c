/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132280$18 implements Runnable {

	final Radio132280 radio;

	Radio132280$18(final Radio132280 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		final Toast toast = Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
