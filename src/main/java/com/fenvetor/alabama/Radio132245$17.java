/*
 * Runnable that shows dialog 2 with track info taken only from the captured item: title and
 * description, with artist, album, year and Shoutcast text blanked.
 */
package com.fenvetor.alabama;

final class Radio132245$17 implements Runnable {

	final Radio132245 this$0;
	final AudioItem val$item;

	Radio132245$17(final Radio132245 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.onTrackEnded();
		// Unlike the TrackInfo callback, onTrackResumed runs here before the fields are set.
		this$0.onTrackResumed();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum  = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this$0.notifyTrackInfoAvailable();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
