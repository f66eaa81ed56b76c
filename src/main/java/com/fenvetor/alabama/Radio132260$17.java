/*
 * Fills the radio's trackInfo fields from the item alone, leaving artist, album, year and
 * shoutcast empty. It removes the dialog with id 3 before showing the one with id 2.
 */
package com.fenvetor.alabama;

final class Radio132260$17 implements Runnable {
    final Radio132260 radio;
    final AudioItem item;

    Radio132260$17(Radio132260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132260.access$5200(radio);
        Radio132260.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132260.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
