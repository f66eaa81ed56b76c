/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Radio132261 activity;

    TrackInfoErrorTask(Radio132261 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
