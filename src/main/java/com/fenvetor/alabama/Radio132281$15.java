/*
 * Passes a downloader's stream info for one AudioItem to Radio132281.access$3100; on failure codes
 * -3 or -1 it stores the response in lastBadHtml and ignores other codes.
 */
package com.fenvetor.alabama;

final class Radio132281$15 implements Downloader.ResultListener {
   final Radio132281 radio;
   final AudioItem item;

   Radio132281$15(Radio132281 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onInfo(ShoutcastInfo info) {
      Radio132281.access$3100(this.radio, this.item, info);
   }

   @Override
   public final void onFailure(String response, int code) {
      switch(code) {
      case -3:
      case -1:
         this.radio.lastBadHtml = response;
         return;
      default:
      }
   }
}
