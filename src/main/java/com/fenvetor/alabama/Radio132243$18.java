/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the radio as the Toast context.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132243$18 implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio132243 radio;

	Radio132243$18(Radio132243 radio)
	{
		this.radio = radio;
	}
}
