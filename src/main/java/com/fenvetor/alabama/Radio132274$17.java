/*
 * Shows the item's own title and description in dialog 2 with artist, album, year and stream
 * fields empty, after removing dialog 3.
 */
package com.fenvetor.alabama;

final class Radio132274$17 implements Runnable {

    final Radio132274 radio;
    final AudioItem item;

    Radio132274$17(Radio132274 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio132274.resetTrackInfo(this.radio);
        // Unlike the TrackInfo callback, now-playing is refreshed here before the fields are
        // filled and before showingTrackInfo is set.
        Radio132274.refreshNowPlaying(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio132274.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
