/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132266$18 implements Runnable {
 Radio132266$18(final Radio132266 radio_) {
	radio = radio_;
}

@Override
public void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

private final Radio132266 radio;
}
