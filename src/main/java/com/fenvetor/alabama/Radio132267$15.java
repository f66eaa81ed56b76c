/*
 * Listener bound to one Radio132267 and one AudioItem that passes a Downloader result and the item
 * to showTrackInfo, and on error stores the message on the activity only for codes -3 and -1.
 */
package com.fenvetor.alabama;

final class Radio132267$15
  implements Downloader.ResultListener
{
  final Radio132267 outer;
  final AudioItem item;

  Radio132267$15(Radio132267 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.outer.errorMessage = message;
  }
}
