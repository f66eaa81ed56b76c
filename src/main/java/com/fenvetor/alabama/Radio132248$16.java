/*
 * Callback that fills the Radio132248 track-info fields for one captured AudioItem and shows
 * dialog 2, after first removing dialog 3 and the current track info.
 */
package com.fenvetor.alabama;

final class Radio132248$16 implements TrackInfoCallback {
    final Radio132248 this$0;
    final AudioItem val$audioItem;

    Radio132248$16(final Radio132248 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final com.fenvetor.alabama.TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still opens the dialog, with artist, album and year left blank; the
        // shoutcast text is cleared in both cases.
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
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The text is rebuilt only after all fields are set, and the flag is raised before the
        // dialog opens.
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearRememberedTrackInfoTitle();
        this.this$0.showDialog(2);
    }
}
