/*
 * A metadata callback for one AudioItem: it closes dialog 3, fills the radio's track-info fields
 * from the item and the metadata, and then opens dialog 2 with those values.
 */
package com.fenvetor.alabama;

final class Radio132247$16 implements TrackMetadataListener {
    final Radio132247 radio;
    final AudioItem item;
    
    Radio132247$16(Radio132247 paramRadio132247, AudioItem paramAudioItem) {
        radio = paramRadio132247;
        item = paramAudioItem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoCoverArt();
        radio.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so values from a previously
        // shown track are not carried over.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast line is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Cover art and the flag are set and the view is refreshed before dialog 2 opens, so the
        // dialog shows the new values.
        radio.getTrackCoverArt();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
