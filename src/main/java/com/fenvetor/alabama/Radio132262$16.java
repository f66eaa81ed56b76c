/*
 * Track-info callback for one AudioItem: it clears dialog 3 and the header progress, fills the
 * radio's track-info fields from the item and result, refreshes them and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132262$16 implements TrackInfoCallback {
    Radio132262$16(final Radio132262 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.hideHeaderProgress();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        // The flag is set before the warning and showDialog(2) run.
        this.radio.showingTrackInfo = true;
        this.radio.warnAboutShoutcastStreamInfo();
        this.radio.showDialog(2);
    }
    final Radio132262 radio;
    final AudioItem item;
}
