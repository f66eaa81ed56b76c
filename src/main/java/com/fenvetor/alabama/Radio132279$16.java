/*
 * Callback that fills the owning Radio132279's track-info fields for one AudioItem, then shows
 * dialog 2 after removing dialog 3. Title and description come from the item, while artist, album
 * and year come from trackInfo and are set to empty strings when it is null. The Shoutcast field
 * is always cleared. formatTrackInfo runs after every field is set, and prepareTrackInfoDialog
 * runs before showDialog.
 */
package com.fenvetor.alabama;

final class Radio132279$16 implements TrackInfoCallback {
    final Radio132279 this$0;
    final AudioItem val$a;

    Radio132279$16(Radio132279 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.getCurrentStationImage();

        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.formatTrackInfo();

        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
