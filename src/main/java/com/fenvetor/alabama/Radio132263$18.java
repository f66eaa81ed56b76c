/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132263$18 implements Runnable {
    final Radio132263 this$0;

    Radio132263$18(Radio132263 radio132263) {
        this$0 = radio132263;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
