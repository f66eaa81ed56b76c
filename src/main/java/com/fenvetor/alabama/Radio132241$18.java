/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132241$18 implements Runnable {
    final Radio132241 radio;
    Radio132241$18(Radio132241 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
