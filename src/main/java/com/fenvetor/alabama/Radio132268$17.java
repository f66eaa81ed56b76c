/*
 * Shows the track info dialog for one AudioItem with only its title and description, clearing
 * every other field.
 */
package com.fenvetor.alabama;

final class Radio132268$17 implements Runnable {
	final Radio132268 radio;

    final AudioItem item;

    Radio132268$17(Radio132268 Radio_132268, AudioItem item)
    {
    	radio = Radio_132268;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	// Unlike the TrackInfo callback, this prepares the dialog before the fields are set and
    	// fills the text views afterwards.
    	radio.removeDialog(3);
    	radio.createTrackInfoDialog();
    	radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.trackInfoSetTextViewValues();
    	radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
