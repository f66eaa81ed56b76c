/*
 * Fills the radio's track-info fields from a TrackInfo for an AudioItem and shows dialog 2, after
 * removing dialog 3.
 */
package com.fenvetor.alabama;

final class Radio132251$16 implements TrackInfoCallback
{
    final Radio132251 radio;
    final AudioItem item;
    
    Radio132251$16(Radio132251 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no TrackInfo, artist, album and year are blanked so values from an earlier
            // track do not show.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, and title and description always come from the item,
        // not the TrackInfo.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
