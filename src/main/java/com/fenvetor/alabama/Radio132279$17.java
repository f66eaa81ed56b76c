/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, with the artist, album, year and Shoutcast fields left empty. Unlike the
 * TrackInfoCallback path, it runs prepareTrackInfoDialog before the fields are filled and
 * formatted.
 */
package com.fenvetor.alabama;

final class Radio132279$17 implements Runnable {
    final Radio132279 this$0;
    final AudioItem val$a;

    Radio132279$17(Radio132279 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.getCurrentStationImage();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.formatTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
