/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the bound AudioItem's title and
 * description; unlike Radio132255$16, it calls access$5400 before filling the fields, and it
 * always empties the artist, album and year fields.
 */
package com.fenvetor.alabama;

final class Radio132255$17 implements Runnable {
	final Radio132255 this$0;
	final AudioItem val$a;

	Radio132255$17(Radio132255 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio132255.access$5200(this$0);
		Radio132255.access$5400(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Radio132255.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
