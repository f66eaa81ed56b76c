/*
 * Fills the radio's info fields from a track-info result for one AudioItem, then marks track info
 * as showing and replaces dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132283$16 implements TrackInfoCallback {

    Radio132283$16(Radio132283 radio1, AudioItem audioitem) {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio132283.access$5200(radio);
        radio.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year rather than
        // values left from an earlier display.
        if (trackinfo != null) {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoYear = trackinfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio132283.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132283.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio132283 radio;
    final AudioItem item;
}
