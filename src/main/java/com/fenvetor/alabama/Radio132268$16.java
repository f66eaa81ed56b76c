/*
 * Fills a Radio132268's track info fields from a TrackInfo lookup for one AudioItem, then shows
 * the track info dialog.
 */
package com.fenvetor.alabama;

final class Radio132268$16 implements TrackInfoCallback {
	final Radio132268 radio;
    final AudioItem item;

    Radio132268$16(Radio132268 Radio_132268, AudioItem item)
    {
        radio = Radio_132268;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the info dialog is rebuilt and shown as dialog 2; the title
        // and description come from the item whatever the lookup returned.
        radio.removeDialog(3);
        radio.createTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoSetTextViewValues();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
