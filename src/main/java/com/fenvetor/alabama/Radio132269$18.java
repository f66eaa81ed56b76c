package com.fenvetor.alabama;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class Radio132269$18 implements Runnable {
    final Radio132269 radio132269;

    Radio132269$18(Radio132269 radio132269) {
        this.radio132269 = radio132269;
    }

    @Override
    public final void run() {
        this.radio132269.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio132269, R.string.unable_to_get_track_info, 1).show();
    }
}
