/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132284$18 implements Runnable {
  final Radio132284 radio;

  Radio132284$18(Radio132284 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
