/*
 * Fills the activity's track info fields for one item once track details arrive, then shows dialog
 * 2 after closing dialog 3.
 */
package com.fenvetor.alabama;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Radio132261 activity;
    private final AudioItem item;

    TrackInfoLoadCallback(Radio132261 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        // State is reset before the fields are written, so nothing from a previous item remains; a
        // null info leaves artist, album and year empty.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (info != null) {
           activity.trackInfoArtist = info.artist;
           activity.trackInfoAlbum = info.album;
           activity.trackInfoYear = info.year;
        } else
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed from the new fields before the dialog is prepared and shown.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
