/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132250$18 implements Runnable
{
	final Radio132250 owner;

	Radio132250$18(Radio132250 radio)
	{
		this.owner = radio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
