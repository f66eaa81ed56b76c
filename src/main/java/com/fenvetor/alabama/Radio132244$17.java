/*
 * Fallback that shows dialog 2 for the captured item with only its title and description, blanks
 * every other track-info field, and first removes dialog 3 and the result receiver.
 */
package com.fenvetor.alabama;

final class Radio132244$17 implements Runnable {
	final Radio132244 radio;
	final AudioItem item;

	Radio132244$17(Radio132244 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoFromBundle();
		radio.removeResultReceiver();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.saveTrackInfoToBundle();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
