package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132256$18 implements Runnable {
	final Radio132256 radio;
	Radio132256$18(Radio132256 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// tell the user that track info is not available
		radio.removeDialog(3);
		// Only dialog 3 is removed here; the track info fields and the progress indicator are not
		// changed.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
