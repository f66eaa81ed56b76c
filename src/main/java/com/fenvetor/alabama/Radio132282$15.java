/*
 * Receives a downloader's outcome for one audio item: a result is passed, with that item, to a
 * radio helper, and an error only records html.
 */
package com.fenvetor.alabama;

final class Radio132282$15 implements Downloader.ResultListener {
   final Radio132282 radio;
   final AudioItem item;

   Radio132282$15(Radio132282 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastInfo) {
      Radio132282.access$3100(this.radio, this.item, shoutcastInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Codes -3 and -1 store the html on the radio; every other code falls to the empty default
      // and is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = html;
      default:
      }
   }
}
