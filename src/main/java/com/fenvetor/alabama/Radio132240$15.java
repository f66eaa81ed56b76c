/*
 * Listener for a track info download: a result shows the track info dialog for the stored item
 * with the shoutcast data.
 */
package com.fenvetor.alabama;

final class Radio132240$15 implements Downloader.ResultListener {
   final Radio132240 radio;
   final AudioItem audioItem;

   Radio132240$15(Radio132240 r, AudioItem a) {
      this.radio = r;
      this.audioItem = a;
   }
   
   @Override
   public final void onResult(ShoutcastInfo shoutcast) {
      this.radio.showTrackInfoDialog(this.audioItem, shoutcast);
   }
   
   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message; other codes are ignored.
      if (code == -3 || code == -1) 
         this.radio.lastBadHtml = message;
   }
}
