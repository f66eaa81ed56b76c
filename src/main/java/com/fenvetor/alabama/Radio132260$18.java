package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132260$18 implements Runnable { // Track info loading failed: dismiss the dialog and show a toast
    final Radio132260 radio;

    Radio132260$18(Radio132260 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Only the dialog is removed. The track-info fields and showingTrackInfo keep their
        // previous values.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
