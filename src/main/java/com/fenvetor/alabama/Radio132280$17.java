package com.fenvetor.alabama;

final class Radio132280$17 implements Runnable {

	final Radio132280 radio;
	final AudioItem item;

	Radio132280$17(final Radio132280 radio,	final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		// Clear track info first...
		radio.clearTrackInfo();

		// Here the dialog is prepared before the fields are filled; refreshTrackInfo below runs
		// after them.
		radio.prepareTrackInfoDialog();

		// We need to set the most basic of track info components...
		radio.trackInfoTitle = item.title;
		// Only the item's own title and description are known here. The other fields are blanked
		// so nothing from a previous track stays visible.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
