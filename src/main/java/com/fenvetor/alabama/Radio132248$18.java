/*
 * Runnable that removes dialog 3 from the Radio132248 screen and shows a long toast saying that
 * track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132248$18 implements Runnable {
    final Radio132248 this$0;

    Radio132248$18(final Radio132248 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
