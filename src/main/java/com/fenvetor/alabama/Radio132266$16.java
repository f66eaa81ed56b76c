/*
 * Track-info callback for one item that refills the radio's track fields, then replaces dialog 3
 * with dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132266$16 implements TrackInfoCallback {
 Radio132266$16(final Radio132266 radio_, final AudioItem item_) {
	radio = radio_;
	item = item_;
}

@Override
public void onTrackInfo(final TrackInfo trackInfo) {
	radio.removeDialog(3);
	radio.clearTrackInfo();
	radio.trackTitle = item.title;
	// A null trackInfo still shows the dialog, with artist, album and year set to empty strings.
	if (trackInfo != null) {
		radio.trackArtist = trackInfo.artist;
		radio.trackAlbum = trackInfo.album;
		radio.trackYear = trackInfo.year;
	} else {
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
	}
	// Shoutcast text is always blanked here, whatever trackInfo holds.
	radio.trackShoutcast = "";
	radio.trackDescription = item.description;
	radio.setStationNames();
	radio.showingTrackInfo = true;
	radio.resetTrackInfoText();
	radio.showDialog(2);
}

private final Radio132266 radio;
private final AudioItem item;
}
