/*
 * Removes dialog 3 from the given Radio132285 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{

    private final Radio132285 radio;

    TrackInfoFailure(Radio132285 radio)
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
