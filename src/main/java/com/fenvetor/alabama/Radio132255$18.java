/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast on
 * Radio132255.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132255$18 implements Runnable {
	final Radio132255 this$0;

	Radio132255$18(Radio132255 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
