/*
 * Fallback that removes dialog 3, resets the dialog before filling the fields, sets only title and
 * description with the other fields empty, and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132276$17 implements Runnable {
  final Radio132276 radio;
  final AudioItem item;

  Radio132276$17(Radio132276 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.refreshTrackInfoDialog();
    radio.resetTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.prepareTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
