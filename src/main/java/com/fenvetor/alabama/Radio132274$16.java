/*
 * Fills the screen's track-info fields from a lookup result, refreshes the views and now-playing
 * state, then swaps dialog 3 for dialog 2. Title and description always come from the item, not
 * from the result.
 */
package com.fenvetor.alabama;

final class Radio132274$16 implements TrackInfoCallback {

    final Radio132274 radio;
    final AudioItem item;

    Radio132274$16(Radio132274 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio132274.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the views show blanks.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio132274.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio132274.refreshNowPlaying(this.radio);
        this.radio.showDialog(2);
    }

}
