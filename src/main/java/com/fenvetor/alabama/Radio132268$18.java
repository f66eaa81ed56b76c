/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132268$18 implements Runnable {
	final Radio132268 radio;

    Radio132268$18(Radio132268 Radio_132268)
    {
    	radio = Radio_132268;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
