/*
 * Track-info callback that removes dialog 3, fills the Radio132255 track-info fields from the
 * bound AudioItem and the TrackInfo, then sets showingTrackInfo and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132255$16 implements TrackInfoCallback {
	final Radio132255 this$0;
	final AudioItem val$a;

	Radio132255$16(Radio132255 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Radio132255.access$5200(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Radio132255.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio132255.access$5400(this$0);
		this$0.showDialog(2);
	}
}
