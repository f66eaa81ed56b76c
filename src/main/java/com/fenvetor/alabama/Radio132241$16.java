/*
 * Handles a track info lookup for one item by removing dialog 3, filling the radio's track info
 * fields from the item and the result, refreshing the views and then showing dialog 2. The fields
 * are set before updateTrackInfoViews so the views show the new values, and showingTrackInfo is
 * set before refreshTrackInfoState runs.
 */
package com.fenvetor.alabama;

final class Radio132241$16 implements TrackInfoCallback {
    final Radio132241 radio;
    final AudioItem item;

    Radio132241$16(Radio132241 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio132241.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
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
        Radio132241.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio132241.refreshTrackInfoState(radio);
        radio.showDialog(2);
    }
}
