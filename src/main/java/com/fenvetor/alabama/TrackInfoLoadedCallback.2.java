/*
 * Callback that, once track info is loaded, removes dialog 3 and fills Radio132273's track-info
 * fields: title and description from the item, and artist, album and year from the TrackInfo, or
 * empty strings when it is null. It then refreshes the views and shows dialog 2.
 */
package com.fenvetor.alabama;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio132273 radio;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio132273 r, AudioItem item) {
		radio = r;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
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
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
