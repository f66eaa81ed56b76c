/*
 * Copies a looked-up TrackInfo's artist, album and year into the radio's track info fields, takes
 * title and description from the AudioItem, then refreshes the views, clears the pending request
 * and replaces dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

/**
 * Fills in the track info of an item from the received track info and shows the track info dialog.
 * 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback 
{
    final Radio132264 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio132264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves the three fields as empty strings, the same result
        // EmptyTrackInfoRunnable gives.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;   
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoRequest();
        radio.showDialog(2);
    }
}
