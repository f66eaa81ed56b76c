/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string when no track
 * info can be shown.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132278$18
    implements Runnable
{
    final Radio132278 radio;

    Radio132278$18(Radio132278 param1)
    {
    	radio = param1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, com.fenvetor.alabama.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
