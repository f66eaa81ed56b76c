/*
 * Track-info callback that closes dialog 3 and the progress dialog, fills the radio's track-info
 * fields from the item and the returned TrackInfo, and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132288$16 implements TrackInfoCallback
{
    private final Radio132288 radio;
    private final AudioItem item;

    Radio132288$16(Radio132288 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio132288.dismissProgressDialog(radio);
        radio.trackInfoTitle = item.title;
        // When TrackInfo is null, artist, album and year are set to empty strings, so values from
        // an earlier track are overwritten.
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
        // Views are refreshed after every field is set and before the dialog is prepared and
        // shown.
        Radio132288.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio132288.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
