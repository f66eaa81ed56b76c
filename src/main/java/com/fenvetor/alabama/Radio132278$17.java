/*
 * Shows the track info dialog for one AudioItem without looked-up details: it removes dialog 3,
 * fills the title and description from the item, blanks the other fields and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132278$17
    implements Runnable
{
    final Radio132278 radio;
    final AudioItem item;

    Radio132278$17(Radio132278 param1, AudioItem param2)
    {
    	radio = param1;
    	item = param2;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio132278.access$5200(radio);
        Radio132278.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132278.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
