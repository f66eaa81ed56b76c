/*
 * Receives track info for one AudioItem and shows it: it closes dialog 3 and the progress
 * indicator, fills the radio's track-info fields, binds them and opens dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132256$16 implements TrackInfoCallback {
	final Radio132256 radio;
	final AudioItem item;
	Radio132256$16(Radio132256 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideProgress();
		radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.bindTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoLayout();
		radio.showDialog(2);
	}
}
