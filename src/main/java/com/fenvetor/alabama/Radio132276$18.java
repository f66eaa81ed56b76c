/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132276$18 implements Runnable {
  final Radio132276 radio;

  Radio132276$18(Radio132276 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
