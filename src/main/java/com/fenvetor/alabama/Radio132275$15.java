/*
 * Download result listener that passes a successful ShoutcastInfo, with the captured AudioItem, to
 * Radio132275.access$3100, and on error stores the returned HTML in lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132275$15
  implements Downloader.ResultListener
{
  final Radio132275 this$0;
  final AudioItem val$item;

  Radio132275$15(Radio132275 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Radio132275.access$3100(this.this$0, this.val$item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 record the HTML; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
