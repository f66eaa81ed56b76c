/*
 * Closes dialog 3 and shows dialog 2 for one audio item with only its title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package com.fenvetor.alabama;

final class Radio132263$17 implements Runnable {
    final AudioItem val$item;
    final Radio132263 this$0;

    Radio132263$17(Radio132263 radio132263, AudioItem audioitem) {
        this$0 = radio132263;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio132263.clearTrackInfo(this$0);
        // Here the dialog is refreshed before the new fields are set, unlike the TrackInfo
        // callback; updateTrackInfoDisplay then applies the new fields.
        Radio132263.refreshTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio132263.updateTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
