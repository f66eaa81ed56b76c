/*
 * Shows the track-info dialog for one AudioItem when no lookup result exists: it clears dialog 3
 * and the header progress, then fills only the title and description.
 */
package com.fenvetor.alabama;

final class Radio132262$17 implements Runnable {
    Radio132262$17(final Radio132262 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideHeaderProgress();
        this.radio.warnAboutShoutcastStreamInfo();
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast fields are blanked so values from an earlier item do
        // not show.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
    final Radio132262 radio;
    final AudioItem item;
}
