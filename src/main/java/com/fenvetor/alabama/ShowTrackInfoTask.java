/*
 * Runnable that closes dialog 3, fills the radio's track info using only the item's title and
 * description, and then opens dialog 2.
 */
package com.fenvetor.alabama;

final class ShowTrackInfoTask implements Runnable {

	final Radio132277 radio;

	final AudioItem item;

	ShowTrackInfoTask(Radio132277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Listeners are notified before the fields below are set.
		radio.notifyTrackInfoChanged();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
