/*
 * Opens the same info dialog without any track data, so only the item's title and description are
 * filled in.
 */
package com.fenvetor.alabama;

final class Radio132283$17 implements Runnable {

    Radio132283$17(Radio132283 radio1, AudioItem audioitem) {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132283.access$5200(radio);
        Radio132283.access$5400(radio);
        radio.infoTitle = item.title;
        // Fields are set to empty strings so nothing from an earlier display remains.
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio132283.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio132283 radio;
    final AudioItem item;
}
