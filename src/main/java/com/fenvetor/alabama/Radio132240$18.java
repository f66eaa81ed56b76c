/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132240$18 implements Runnable {
   final Radio132240 radio;
   
   Radio132240$18(Radio132240 r) {
      this.radio = r;
   }
   
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
