/*
 * Runnable that removes dialog 3 and tells the user track info could not be obtained.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132282$18 implements Runnable {
   final Radio132282 radio;

   Radio132282$18(Radio132282 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
