/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132237$18 implements Runnable {

	final Radio132237 this$0;
	
	Radio132237$18(Radio132237 radio132237) {
		this$0 = radio132237 ;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
