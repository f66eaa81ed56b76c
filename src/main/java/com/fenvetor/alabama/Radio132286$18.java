/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132286$18 implements Runnable
{
	final Radio132286 owner;
    
    Radio132286$18(Radio132286 r)
    {
		owner = r;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
