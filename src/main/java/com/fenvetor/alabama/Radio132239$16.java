/*
 * Handles a track-info result by removing dialog 3 and filling the radio's track-info fields.
 * Artist, album and year come from the result, or are blanked when it is null; title and
 * description come from the item. It then sets showingTrackInfo and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132239$16 implements TrackInfoCallback {
	final Radio132239 radio;
	final AudioItem item;

	Radio132239$16(Radio132239 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio132239.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;  
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";  
			radio.trackInfoYear = "";  
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132239.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio132239.access$5400(radio);
		radio.showDialog(2);
	}
}
