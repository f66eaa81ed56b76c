/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132249$18 implements Runnable {
    final Radio132249 outer;

    Radio132249$18(Radio132249 radio132249) {
        outer = radio132249;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
