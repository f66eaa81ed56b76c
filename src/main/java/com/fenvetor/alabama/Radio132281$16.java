/*
 * Track info callback for one AudioItem: it removes dialog 3 and sets the radio's track fields
 * from the item's title and description. Artist, album and year come from trackInfo, or are empty
 * strings when trackInfo is null. It then marks track info as showing and opens dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132281$16 implements TrackInfoCallback {
   final Radio132281 radio;
   final AudioItem item;

   Radio132281$16(Radio132281 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio132281.access$5200(this.radio);
      this.radio.trackTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackArtist = trackInfo.artist;
         this.radio.trackAlbum = trackInfo.album;
         this.radio.trackYear = trackInfo.year;
      } else {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      }

      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      Radio132281.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio132281.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
