/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132251$18 implements Runnable
{
    final Radio132251 radio;
    
    Radio132251$18(Radio132251 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
