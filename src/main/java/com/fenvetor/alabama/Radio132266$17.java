/*
 * Runnable that replaces dialog 3 with dialog 2, taking title and description from the item and
 * blanking the other track fields.
 */
package com.fenvetor.alabama;

final class Radio132266$17 implements Runnable {
 Radio132266$17(final Radio132266 radio_, final AudioItem item_) {
	radio = radio_;
	item = item_;
}

@Override
public void run() {
	radio.removeDialog(3);
	radio.clearTrackInfo();
	// Unlike Radio132266$16, the text is reset before the fields are assigned.
	radio.resetTrackInfoText();
	radio.trackTitle = item.title;
	radio.trackArtist = "";
	radio.trackAlbum = "";
	radio.trackYear = "";
	radio.trackShoutcast = "";
	radio.trackDescription = item.description;
	radio.setStationNames();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
}

private final Radio132266 radio;
private final AudioItem item;
}
