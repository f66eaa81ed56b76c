/*
 * Runnable that removes dialog 3, fills Radio132273's track-info fields from the item's title and
 * description only, clearing artist, album, year and shoutcast, then refreshes the views and shows
 * dialog 2.
 */
package com.fenvetor.alabama;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio132273 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio132273 r, AudioItem item) {
		radio = r;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
