/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132244$18 implements Runnable {
	final Radio132244 radio;

	Radio132244$18(Radio132244 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
