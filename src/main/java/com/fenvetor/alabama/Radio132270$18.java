/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132270$18 implements Runnable {
	final Radio132270 radio;

	Radio132270$18(Radio132270 act1) {
		radio = act1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
