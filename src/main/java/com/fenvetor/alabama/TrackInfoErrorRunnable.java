/*
 * Dismisses dialog 3 on the given activity and shows a long toast reporting that track info could
 * not be obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio132242 radio;
	
	TrackInfoErrorRunnable(Radio132242 radioActivity) {
		radio = radioActivity;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
