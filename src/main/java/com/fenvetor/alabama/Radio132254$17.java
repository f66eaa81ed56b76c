/*
 * Runnable that dismisses dialog 3, cancels the timeout and restores the station logo, then shows
 * dialog 2. Only the item's title and description are filled in; the artist, album, year and
 * Shoutcast fields stay blank.
 */
package com.fenvetor.alabama;

final class Radio132254_17 implements Runnable {

	final Radio132254 activity;
	final AudioItem item;

	Radio132254_17(final Radio132254 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.restoreStationLogo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setAlbumArtSizes();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
