/*
 * Removes a dialog from the activity and shows a toast saying track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio132257 activity;

    TrackInfoErrorTask(Radio132257 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
