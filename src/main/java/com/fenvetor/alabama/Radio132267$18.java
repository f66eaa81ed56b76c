/*
 * Runnable that removes dialog 3 from the activity and shows a toast saying track info could not
 * be fetched.
 */
package com.fenvetor.alabama;

import android.widget.Toast;

final class Radio132267$18
  implements Runnable
{
  final Radio132267 outer;

  Radio132267$18(Radio132267 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
