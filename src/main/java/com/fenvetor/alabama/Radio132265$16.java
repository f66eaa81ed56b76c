/*
 * Handles a track info lookup for one AudioItem: it removes dialog 3, fills the radio's trackInfo
 * fields from the item and the result, and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132265$16 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio132265.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of failing, and the SHOUTcast field
        // is cleared in both cases, so no values from an earlier track remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132265.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132265.access$5400(radio);
        radio.showDialog(2);
    }

    Radio132265$16(Radio132265 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    private final Radio132265 radio;
    private final AudioItem item;
}
