/*
 * Fills the activity's track-info fields for one audio item when lookup finishes: title and
 * description come from the item, and artist, album and year come from the result or are blank
 * when it is null. It then closes dialog 3 and opens dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132284$16 implements TrackInfoCallback {
  final Radio132284 radio;
  final AudioItem item;

  Radio132284$16(Radio132284 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoTextViewText();
    radio.showingTrackInfo = true;
    radio.setTrackInfoReadyToLaunch();
    radio.showDialog(2);
  }
}
