/*
 * Removes dialog 3 and reports that track info was unavailable.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132283$18 implements Runnable {

    Radio132283$18(Radio132283 radio1) {
        super();
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The literal 1 is the duration, equal to Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio132283 radio;
}
