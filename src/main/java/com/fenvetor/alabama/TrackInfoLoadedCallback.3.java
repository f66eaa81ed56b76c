/*
 * Callback that closes dialog 3, fills the radio's track info from the fetched result plus the
 * item's own title and description, and then opens dialog 2.
 */
package com.fenvetor.alabama;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio132277 radio;

	final AudioItem item;

	TrackInfoLoadedCallback(Radio132277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo r) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (r != null) {
			radio.trackInfoArtist = r.artist;
			radio.trackInfoAlbum = r.album;
			radio.trackInfoYear = r.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Listeners are notified only after every field and view has been updated.
		radio.notifyTrackInfoChanged();
		radio.showDialog(2);
	}
}
