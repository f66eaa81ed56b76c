/*
 * Runnable for one AudioItem that removes dialog 3 and then opens dialog 2 showing only the item's
 * title and description, with the artist, album, year and shoutcast fields empty. Unlike
 * Radio132281$16, it calls access$5400 before setting the fields.
 */
package com.fenvetor.alabama;

final class Radio132281$17 implements Runnable {
   final Radio132281 radio;
   final AudioItem item;

   Radio132281$17(Radio132281 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio132281.access$5200(this.radio);
      Radio132281.access$5400(this.radio);
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      Radio132281.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
