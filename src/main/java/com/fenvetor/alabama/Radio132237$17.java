/*
 * Shows track info for one audio item without a lookup: title and description come from the item,
 * the other fields are blanked, then showingTrackInfo is set and dialog 3 gives way to dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132237$17 implements Runnable {

	final AudioItem val$audioItem ;
	final Radio132237 this$0 ;

	Radio132237$17(Radio132237 radio132237, AudioItem audioitem) {
		this$0 = radio132237 ;
		val$audioItem = audioitem ;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio132237.access$5200(this$0);
		Radio132237.access$5400(this$0);
		this$0.trackInfoTitle = val$audioItem.title ;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description ;
		Radio132237.access$5000(this$0);
		this$0.showingTrackInfo = true ;
		this$0.showDialog(2);
	}
}
