/*
 * Fills the Radio132237 track-info fields from a TrackInfo lookup for one audio item, then sets
 * showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132237$16 implements TrackInfoCallback  {

	final Radio132237 this$0;
	final AudioItem val$audioItem;
	
	Radio132237$16(Radio132237 radio132237, AudioItem audioitem) {
		this$0 = radio132237 ;
		val$audioItem = audioitem ;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio132237.access$5200(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result still shows the dialog with artist, album and year blank; title and
		// description always come from the item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem . description;
		Radio132237.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio132237.access$5400(this$0);
		this$0.showDialog(2);
	}
}
