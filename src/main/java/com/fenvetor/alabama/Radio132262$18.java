/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132262$18 implements Runnable {
    Radio132262$18(Radio132262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
    final Radio132262 radio;
}
