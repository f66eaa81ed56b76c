/*
 * Callback that replaces dialog 3 with dialog 2, which shows track info. The title and description
 * come from the audio item and the artist, album and year from trackInfo, or they are left blank
 * when trackInfo is null. The shoutcast field is always cleared before the views are updated and
 * the activity is marked as showing track info.
 */
package com.fenvetor.alabama;

final class Radio132240$16 implements TrackInfoCallback {
   final Radio132240 radio;
   final AudioItem audioItem;
   
   Radio132240$16(Radio132240 r, AudioItem a) {
      this.radio = r;
      this.audioItem = a;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio132240.resetTrackInfo(this.radio);
      this.radio.trackInfoTitle = this.audioItem.title;
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      Radio132240.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      Radio132240.prepareTrackInfoViews(this.radio);
      this.radio.showDialog(2);
   }
}
