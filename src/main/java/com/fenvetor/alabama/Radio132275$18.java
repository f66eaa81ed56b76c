/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132275$18
  implements Runnable
{
  final Radio132275 this$0;

  Radio132275$18(Radio132275 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
