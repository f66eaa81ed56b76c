/*
 * runnable that shows track info from the audio item alone: it removes dialog 3, blanks artist,
 * album, year and shoutcast, takes title and description from the item, then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132259$17 implements Runnable {
	Radio132259$17(Radio132259 this$0, AudioItem item) { radio = this$0; this.item = item; }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio132259.access$5200(radio);
		Radio132259.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132259.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio132259 radio;
	private final AudioItem item;
}
