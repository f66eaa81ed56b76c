/*
 * Closes dialog 3 and reports that track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132274$18 implements Runnable {

    final Radio132274 radio;

    Radio132274$18(Radio132274 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

}
