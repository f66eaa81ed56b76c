/*
 * Shows the track-info dialog for an item using only its title and description; artist, album,
 * year and Shoutcast text are set to empty strings.
 */
package com.fenvetor.alabama;

final class Radio132288$17 implements Runnable
{
	private final Radio132288 radio;
    private final AudioItem item;
    
    Radio132288$17(Radio132288 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void run()
	{
		 this.radio.removeDialog(3);
	     Radio132288.dismissProgressDialog(this.radio);
	     // Here the dialog is prepared before the fields are filled, which is the reverse of the
	     // TrackInfoCallback order.
	     Radio132288.prepareTrackInfoDialog(this.radio);
	     this.radio.trackInfoTitle = this.item.title;
	     this.radio.trackInfoArtist = "";
	     this.radio.trackInfoAlbum = "";
	     this.radio.trackInfoYear = "";
	     this.radio.trackInfoShoutcast = "";
	     this.radio.trackInfoDescription = this.item.description;
	     Radio132288.refreshTrackInfoViews(this.radio);
	     this.radio.showingTrackInfo = true;
	     this.radio.showDialog(2);
	  }
}
