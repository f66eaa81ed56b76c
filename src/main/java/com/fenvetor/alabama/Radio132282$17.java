/*
 * Runnable that shows track info for an item using only its title and description, blanking
 * artist, album, year and Shoutcast text.
 */
package com.fenvetor.alabama;

final class Radio132282$17 implements Runnable {
   final Radio132282 radio;
   final AudioItem item;

   Radio132282$17(Radio132282 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio132282.access$5200(this.radio);
      // Unlike the TrackInfo callback, access$5400 runs here before the fields are filled.
      Radio132282.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio132282.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
