/*
 * Shows track info for one audio item without fetched metadata: artist, album, year and Shoutcast
 * fields are blanked, only title and description are set, then the views are updated and a dialog
 * shown.
 */
package com.fenvetor.alabama;

final class ShowTrackInfoTask implements Runnable {

    final Radio132257 activity;
    final AudioItem item;

    ShowTrackInfoTask(Radio132257 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoViews();
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
