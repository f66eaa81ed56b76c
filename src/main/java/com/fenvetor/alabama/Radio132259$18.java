/*
 * runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132259$18 implements Runnable {
	Radio132259$18(Radio132259 radio) { this.radio = radio; }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio132259 radio;
}
