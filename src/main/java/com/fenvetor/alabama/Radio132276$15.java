/*
 * Listener for a download: on success it shows track info for its item with the Shoutcast data,
 * and on failure it records the URL only for status codes -3 and -1.
 */
package com.fenvetor.alabama;

final class Radio132276$15 implements Downloader.ResultListener {
  final Radio132276 radio;
  final AudioItem item;

  Radio132276$15(Radio132276 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo) {
    radio.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onFailure(String url, int statusCode) {
    if((statusCode == -3) || (statusCode == -1)) {
      radio.lastBadHtml = url;
    }
  }
}
