/*
 * Shows dialog 2 with only the item's title and description, blanking the artist, album, year and
 * Shoutcast fields; unlike the TrackInfo callback, it calls refreshTrackInfoState before the
 * fields are filled, and sets showingTrackInfo just before the dialog opens.
 */
package com.fenvetor.alabama;

final class Radio132241$17 implements Runnable {
    final Radio132241 radio;
    final AudioItem item;

    Radio132241$17(Radio132241 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132241.resetTrackInfoState(radio);
        Radio132241.refreshTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132241.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
