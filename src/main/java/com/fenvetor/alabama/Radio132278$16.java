/*
 * Fills the radio's track info fields for one AudioItem when track info arrives, then replaces
 * dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132278$16
    implements TrackInfoCallback
{
    final Radio132278 radio;
    final AudioItem item;

    Radio132278$16(Radio132278 param1, AudioItem param2)
    {
    	radio = param1;
    	item = param2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio132278.access$5200(radio);
        radio.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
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

        // The Shoutcast field is always blank here, and the title and description come from the
        // item, not from trackInfo.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132278.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132278.access$5400(radio);
        radio.showDialog(2);
    }
}
