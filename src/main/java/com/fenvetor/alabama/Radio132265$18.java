/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132265$18 implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio132265$18(Radio132265 radio) {
        super();
        this.radio = radio;
    }

    private final Radio132265 radio;
}
