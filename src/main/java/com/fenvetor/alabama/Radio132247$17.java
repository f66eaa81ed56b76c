/*
 * A Runnable that shows track info for one AudioItem without metadata: it closes dialog 3, keeps
 * only the item's title and description, empties the other track-info fields and opens dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132247$17 implements Runnable {
    final Radio132247 radio;
    final AudioItem item;
    
    Radio132247$17(Radio132247 paramRadio132247, AudioItem paramAudioItem) {
        radio = paramRadio132247;
        item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoCoverArt();
        // refreshTrackInfo is called here before the fields below are filled in.
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTrackCoverArt();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
