package com.fenvetor.alabama;

import android.widget.Toast;

/**
 * Runnable used to dismiss the track info progress dialog and show an error message.
 * 
 */
final class TrackInfoErrorRunnable implements Runnable 
{
    final Radio132264 radio;

    TrackInfoErrorRunnable(Radio132264 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed; the track info fields and showingTrackInfo stay unchanged.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
