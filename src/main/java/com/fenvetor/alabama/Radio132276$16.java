/*
 * Callback that removes dialog 3, fills the radio's track info fields from the given info (empty
 * strings when it is null), clears the Shoutcast text and shows dialog 2. The fields are set
 * before prepareTrackInfoDialog runs.
 */
package com.fenvetor.alabama;

final class Radio132276$16 implements TrackInfoCallback {
  final Radio132276 radio;
  final AudioItem item;

  Radio132276$16(Radio132276 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.refreshTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    if(null != trackInfo) {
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
    radio.prepareTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.resetTrackInfoDialog();
    radio.showDialog(2);
  }
}
