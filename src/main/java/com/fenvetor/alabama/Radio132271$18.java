package com.fenvetor.alabama;

import android.widget.Toast;

/**
 * Runnable that hides the track info progress dialog and shows a "Failed" message.
 */
final class Radio132271$18 implements Runnable {
      final Radio132271 outer;

      Radio132271$18(final Radio132271 radio) {
            outer = radio;
      }

      @Override
      public final void run() {
            // Dialog 3 is the progress dialog
            outer.removeDialog(3);
            // Toast needs a thread with a Looper, so this must run on the UI thread. The activity
            // is used as the Context.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
      }
}
