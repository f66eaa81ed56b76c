/*
 * Receives track info for an AudioItem, removes the dialog with id 3, fills the radio's trackInfo
 * fields and then shows the dialog with id 2. The title and description always come from the item,
 * and the shoutcast field is always cleared.
 */
package com.fenvetor.alabama;

final class Radio132260$16 implements TrackInfoCallback {
    final Radio132260 radio;
    final AudioItem item;

    // Constructor, fields set from outer class parameters
    Radio132260$16(Radio132260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio132260.access$5200(radio);

        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if ( trackInfo != null ) {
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

        Radio132260.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132260.access$5400(radio);
        radio.showDialog(2);
    }
}
