/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and Shoutcast left blank. It follows the same steps as the TrackInfo
 * callback, except that prepareTrackInfo runs before the fields are set, not after the views are
 * updated.
 */
package com.fenvetor.alabama;

final class Radio132252$17 implements Runnable {
    final Radio132252 activity;
    private AudioItem audioItem;

    Radio132252$17(Radio132252 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
