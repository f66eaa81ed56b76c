/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast, after removing dialog 3.
 */
package com.fenvetor.alabama;

final class Radio132287$17 implements Runnable {
    final Radio132287 radio;
    final AudioItem item;
    Radio132287$17(Radio132287 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132287.access$5200(radio);
        Radio132287.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = (item.description);
        Radio132287.access$5000(radio);
        // The flag is set just before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
