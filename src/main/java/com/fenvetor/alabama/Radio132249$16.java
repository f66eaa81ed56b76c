/*
 * Handles a finished track-info lookup: it closes dialog 3, fills the outer activity's trackInfo
 * fields from the item and the result, and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132249$16 implements TrackInfoCallback {
    final Radio132249 outer;
    final AudioItem item;

    Radio132249$16(Radio132249 radio132249, AudioItem audioItem) {
        outer = radio132249;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio132249.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // When the result is null, artist, album and year become empty strings instead of null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio132249.access$5000(outer);
        // All trackInfo fields are assigned before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Radio132249.access$5400(outer);
        outer.showDialog(2);
    }
}
