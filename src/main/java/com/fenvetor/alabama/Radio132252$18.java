/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132252$18 implements Runnable {
    final Radio132252 activity;

    Radio132252$18(Radio132252 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
