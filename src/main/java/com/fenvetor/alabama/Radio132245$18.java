/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132245$18 implements Runnable {
	
	final Radio132245 this$0;
	
	Radio132245$18(final Radio132245 this$0) {
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
