/*
 * Shows the track-info dialog for an audio item with only its title and description, leaving
 * artist, album, year and stream fields blank; it closes dialog 3 before opening dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132284$17 implements Runnable {
  final Radio132284 radio;
  final AudioItem item;

  Radio132284$17(Radio132284 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.setTrackInfoReadyToLaunch();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoTextViewText();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
