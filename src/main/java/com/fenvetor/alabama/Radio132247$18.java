/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the radio as the context.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132247$18 implements Runnable {
    final Radio132247 radio;
    
    Radio132247$18(Radio132247 paramRadio132247) {
        radio = paramRadio132247;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
