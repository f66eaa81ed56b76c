/*
 * Fills the activity's track-info fields when a TrackInfo lookup for one AudioItem returns, then
 * shows them. It removes dialog 3 and resets the fields. It takes the title and description from
 * the item, and artist, album and year from the result, or empty strings when the result is null.
 * It always clears the Shoutcast text, refreshes the views, marks the info as showing, and shows
 * dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132252$16 implements TrackInfoCallback {
    final Radio132252 activity;
    private AudioItem audioItem;

    Radio132252$16(Radio132252 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tinfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (tinfo != null) {
            this.activity.trackInfoArtist = tinfo.artist;
            this.activity.trackInfoAlbum = tinfo.album;
            this.activity.trackInfoYear = tinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(2);
    }
}
