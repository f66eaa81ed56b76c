/*
 * Fills the activity's track-info fields when a track info lookup for one audio item returns, then
 * shows the track info dialog with the item's title and description and whatever artist, album and
 * year came back.
 */
package com.fenvetor.alabama;

final class Radio132269$16 implements TrackInfoCallback {
    final Radio132269 radio132269;
    final AudioItem item;

    Radio132269$16(Radio132269 radio132269, AudioItem audioItem) {
        this.radio132269 = radio132269;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and both info tasks are cancelled before dialog 2 is shown, so a
        // late Shoutcast result cannot change the fields set here.
        this.radio132269.removeDialog(3);
        this.radio132269.cancelGetTrackInfoTask();
        this.radio132269.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.radio132269.trackInfoArtist = trackInfo.artist;
            this.radio132269.trackInfoAlbum = trackInfo.album;
            this.radio132269.trackInfoYear = trackInfo.year;
        } else {
            this.radio132269.trackInfoArtist = "";
            this.radio132269.trackInfoAlbum = "";
            this.radio132269.trackInfoYear = "";
        }
        this.radio132269.trackInfoShoutcast = "";
        this.radio132269.trackInfoDescription = this.item.description;
        this.radio132269.setTrackInfoDialogContent();
        this.radio132269.showingTrackInfo = true;
        this.radio132269.cancelGetShoutcastInfoTask();
        this.radio132269.showDialog(2);
    }
}
