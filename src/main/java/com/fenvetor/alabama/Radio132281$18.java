/*
 * Removes dialog 3, then shows the unable_to_get_track_info string resource as a toast from the
 * radio context.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132281$18 implements Runnable {
   final Radio132281 radio;

   Radio132281$18(Radio132281 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
