/*
 * Shows the track info dialog for one item using only its title and description, with every other
 * field blank, after closing dialog 3.
 */
package com.fenvetor.alabama;

final class TrackInfoFallbackTask implements Runnable {
    private final Radio132261 activity;
    private final AudioItem item;

    TrackInfoFallbackTask(Radio132261 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // The dialog is prepared here before the fields are set, unlike in TrackInfoLoadCallback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
