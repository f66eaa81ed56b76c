/*
 * Shows an item's details without any lookup result: after dialog 3 is removed, title and
 * description come from the AudioItem, artist, album, year and SHOUTcast are blanked, and dialog 2
 * opens.
 */
package com.fenvetor.alabama;

final class Radio132265$17 implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132265.access$5200(radio);
        // Called here before the fields are filled, whereas the TrackInfoCallback path calls it
        // after setting them.
        Radio132265.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132265.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio132265$17(Radio132265 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    private final Radio132265 radio;
    private final AudioItem item;
}
