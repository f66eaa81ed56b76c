/*
 * Fills the radio's track info fields for one item from a looked-up track, or blanks them when
 * none is found, then shows the track info dialog.
 */
package com.fenvetor.alabama;

final class Radio132280$16 implements TrackInfoCallback {

	final Radio132280 radio;
	final AudioItem item;

	Radio132280$16(final Radio132280 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		radio.removeDialog(3);

		// Clear track info first...
		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		// A null track leaves artist, album and year empty, while the title and description still
		// come from the item.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();
		radio.trackInfoReady = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
