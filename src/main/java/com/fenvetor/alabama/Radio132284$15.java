/*
 * Passes parsed stream info to the activity's track-info display; for result codes -3 and -1 it
 * stores the raw response in lastHtml.
 */
package com.fenvetor.alabama;

final class Radio132284$15 implements Downloader.ResultListener {
  final Radio132284 radio;
  final AudioItem item;

  Radio132284$15(Radio132284 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    radio.showTrackInfo(item, info);
  }

  @Override
  public final void onResponse(String response, int code) {
    if ((code == -3) || (code == -1))
      radio.lastHtml = response;
  }
}
