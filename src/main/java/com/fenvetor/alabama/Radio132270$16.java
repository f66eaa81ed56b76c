/*
 * Refreshes Radio132270's track fields for one AudioItem, taking title and description from the
 * item and artist, album and year from the TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132270$16 implements
		TrackInfoCallback {
	final Radio132270 radio;
	final AudioItem item;

	Radio132270$16(Radio132270 act1,
                   AudioItem item1) {
		radio = act1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		
		Radio132270.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackinfo != null) {
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio132270.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio132270.access$5400(radio);
		radio.showDialog(2);
	}
}
