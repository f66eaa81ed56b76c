package com.fenvetor.alabama;

import android.widget.Toast;

/**
 * Task that reports that the track info could not be obtained.
 */
final class TrackInfoErrorTask
        implements Runnable {
    
    final Radio132272 radio;
    
    TrackInfoErrorTask(Radio132272 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {        
        // Remove the dialog.
        radio.removeDialog(3);
        // Toast needs a Looper thread, normally the UI thread, so this Runnable should run there;
        // radio serves as the Context.
        final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
};
