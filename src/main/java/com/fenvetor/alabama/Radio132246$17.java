/*
 * Shows the track info dialog with only the item's title and description, clearing artist, album,
 * genre and comment. Unlike the TrackInfo callback, it calls access$5400 before setting the
 * fields.
 */
package com.fenvetor.alabama;

final class Radio132246$17 implements Runnable {
    final Radio132246 owner;
	private final AudioItem item;
	Radio132246$17(Radio132246 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows progress, dialog 2 shows the track info.
		owner.removeDialog(3);
		Radio132246.access$5200(owner);
		Radio132246.access$5400(owner);
		owner.trackTitle = 
				item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = 
				item.description;
		Radio132246.access$5000(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
