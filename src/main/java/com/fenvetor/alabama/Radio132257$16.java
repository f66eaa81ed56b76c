/*
 * Fills the activity's track-info fields from a TrackInfo result for one audio item, then updates
 * the views and shows a dialog; title and description always come from the item and the Shoutcast
 * field is blanked.
 */
package com.fenvetor.alabama;

final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio132257 activity;
    final AudioItem item;

    ShowTrackInfoCallback(Radio132257 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoState();
        activity.showDialog(2);
    }
}
