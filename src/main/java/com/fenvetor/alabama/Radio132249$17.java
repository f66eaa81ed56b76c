/*
 * Shows dialog 2 from the item's title and description alone, with the artist, album, year and
 * Shoutcast fields empty, after closing dialog 3.
 */
package com.fenvetor.alabama;

final class Radio132249$17 implements Runnable {
    final Radio132249 outer;
    final AudioItem item;

    Radio132249$17(Radio132249 radio132249, AudioItem audioItem) {
        outer = radio132249;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio132249.access$5200(outer);
        Radio132249.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio132249.access$5000(outer);
        // All trackInfo fields are assigned before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
