/*
 * Follows the same display path as the track-info callback but has no lookup result: artist,
 * album, year and Shoutcast text are blanked, and title and description come from the item before
 * dialog 2 is shown.
 */
package com.fenvetor.alabama;

final class Radio132239$17 implements Runnable {
	final Radio132239 radio;
	final AudioItem item;

	Radio132239$17(Radio132239 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio132239.access$5200(radio);
		Radio132239.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132239.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
