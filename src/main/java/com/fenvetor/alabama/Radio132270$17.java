/*
 * Fills Radio132270's track fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2; unlike the TrackInfo callback it calls access$5400
 * before filling the fields.
 */
package com.fenvetor.alabama;

final class Radio132270$17 implements Runnable {
	
	final Radio132270 radio;
	final AudioItem   item;

	Radio132270$17(Radio132270 radio1,
                   AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio132270.access$5200(radio);
		Radio132270.access$5400(radio);

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio132270.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
