/*
 * Fills the radio's track info fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

/**
 * Runnable that shows the track info dialog for the specified AudioItem without
 * artist, album or year.
 *  
 */
final class EmptyTrackInfoRunnable implements Runnable 
{
    final Radio132264 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio132264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoProgress();
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // Empty strings rather than null are stored for the fields the item cannot supply.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
