/*
 * Runnable that removes dialog 3 from the owning Radio132236, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132236$18 implements Runnable {
	final Radio132236 this$0;
    
    Radio132236$18(Radio132236 radio) {
        this.this$0 = radio;
    }

        @Override
        public final void run() {
        	// Remove the Track Info progress dialog
        	this$0.removeDialog(3);

            // The activity itself serves as the toast's Context.
            Toast.makeText(this$0, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
}
