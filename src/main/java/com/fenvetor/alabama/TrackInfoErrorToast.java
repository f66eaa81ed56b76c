/*
 * On run, removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio132258 radio;
	TrackInfoErrorToast(final Radio132258 radio){
        this.radio = radio;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
