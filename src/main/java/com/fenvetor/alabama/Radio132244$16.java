/*
 * Callback that stores the fetched track details for the captured item, then switches the radio
 * from dialog 3 to dialog 2. The fields are saved to the bundle before showingTrackInfo is set and
 * the result receiver is removed.
 */
package com.fenvetor.alabama;

final class Radio132244$16 implements TrackInfoCallback {
	final Radio132244 radio;
	final AudioItem item;

	Radio132244$16(Radio132244 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoFromBundle();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track do not
		// remain.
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
		radio.saveTrackInfoToBundle();
		radio.showingTrackInfo = true;
		radio.removeResultReceiver();
		radio.showDialog(2);
	}
}
