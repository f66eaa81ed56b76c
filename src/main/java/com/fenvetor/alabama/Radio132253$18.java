/*
 * Removes dialog 3 and shows a Toast with the unable_to_get_track_info string over the captured
 * Radio132253.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132253$18 implements Runnable
{
        final Radio132253 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Radio132253$18(Radio132253 this$0)
        {
            super();
            this.this$0 = this$0;
        }
}
