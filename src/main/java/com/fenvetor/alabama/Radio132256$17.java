/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast; it updates the layout before setting the fields.
 */
package com.fenvetor.alabama;

final class Radio132256$17 implements Runnable {
	final Radio132256 radio;
	final AudioItem item;
	Radio132256$17(Radio132256 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgress();
		radio.updateTrackInfoLayout();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.bindTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
