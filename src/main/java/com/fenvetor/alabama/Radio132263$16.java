/*
 * Once a TrackInfo arrives, fills the Radio132263 track-info fields for one audio item, then
 * replaces dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132263$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio132263 this$0;

    Radio132263$16(Radio132263 radio132263, AudioItem audioitem) {
        this$0 = radio132263;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio132263.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio132263.updateTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        // The fields are set and displayed before refreshTrackInfoDialog and showDialog(2), so the
        // dialog opens with this item's data and with showingTrackInfo already true.
        Radio132263.refreshTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
