/*
 * Fills the radio's track-info fields for one audio item from a looked-up TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132287$16 implements TrackInfoCallback {
    final Radio132287 radio;
    final AudioItem item;
    
    Radio132287$16(Radio132287 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio132287.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null, so the
        // fields are set either way.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = (item.description);
        Radio132287.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132287.access$5400(radio);
        radio.showDialog(2);
    }
}
