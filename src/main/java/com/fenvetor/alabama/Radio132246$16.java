/*
 * Fills the owner's track fields for the captured AudioItem, then marks the info ready and shows
 * dialog 2. Title and description always come from the item. Artist, album and genre come from the
 * TrackInfo, or become empty strings when it is null.
 */
package com.fenvetor.alabama;

final class Radio132246$16 implements TrackInfoListener {
    final Radio132246 owner;
	private final AudioItem item;
	Radio132246$16(Radio132246 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo bbstm) {
		// Dialog 3 shows progress, dialog 2 shows the track info.
		owner.removeDialog(3);
		Radio132246.access$5200(owner);
		owner.trackTitle = 
				item.title;
		if (bbstm != null) {
			owner.trackArtist = 
					bbstm.artist;
			owner.trackAlbum = 
					bbstm.album;
			owner.trackGenre = 
					bbstm.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = 
				item.description;
		Radio132246.access$5000(owner);
		// Set only after every track field has been assigned.
		owner.trackInfoReady = true;
		Radio132246.access$5400(owner);
		owner.showDialog(2);
	}
}
