/*
 * Runnable that shows dialog 2 for an item with no looked-up details, so only the title and
 * description are filled and the other fields are blank. Unlike the callback version, it prepares
 * the views before filling the fields and updating them.
 */
package com.fenvetor.alabama;

final class Radio132240$17 implements Runnable {
   final Radio132240 radio;
   final AudioItem audioItem;
   
   Radio132240$17(Radio132240 r, AudioItem a) {
      this.radio = r;
      this.audioItem = a;
   }
   
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio132240.resetTrackInfo(this.radio);
      Radio132240.prepareTrackInfoViews(this.radio);
      this.radio.trackInfoTitle = this.audioItem.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      Radio132240.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
