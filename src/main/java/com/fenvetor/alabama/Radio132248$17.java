/*
 * Runnable that shows the Radio132248 track-info dialog 2 for one AudioItem, using only its title
 * and description, after removing dialog 3 and clearing any remembered title.
 */
package com.fenvetor.alabama;

final class Radio132248$17 implements Runnable {
    final Radio132248 this$0;
    final AudioItem val$audioItem;

    Radio132248$17(final Radio132248 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.clearRememberedTrackInfoTitle();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Artist, album, year and shoutcast text are blanked, so nothing from a previous track
        // remains.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
