/*
 * Shows dialog 2 for an AudioItem using only the item's title and description, with artist, album,
 * year and shoutcast cleared.
 */
package com.fenvetor.alabama;

final class Radio132251$17 implements Runnable
{
    final Radio132251 radio;
    final AudioItem item;
    
    Radio132251$17(Radio132251 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Track-info state is reset and the dialog prepared before the fields are filled, and the
        // views are updated from them afterwards.
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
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
