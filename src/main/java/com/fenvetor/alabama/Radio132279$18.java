/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the owning Radio132279.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132279$18 implements Runnable {
    final Radio132279 this$0;

    Radio132279$18(Radio132279 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
