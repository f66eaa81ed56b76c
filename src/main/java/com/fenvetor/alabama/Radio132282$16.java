/*
 * Callback that fills the radio's track info fields from a looked-up TrackInfo and the item, then
 * marks track info as showing and opens dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132282$16 implements TrackInfoCallback {
   final Radio132282 radio;
   final AudioItem item;

   Radio132282$16(Radio132282 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio132282.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null trackInfo still opens the dialog, with artist, album and year set to empty strings
      // so values from an earlier track are not shown.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is always blanked on this path; title and description come from the
      // item either way.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio132282.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio132282.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
