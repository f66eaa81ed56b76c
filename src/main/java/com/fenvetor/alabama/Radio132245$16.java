/*
 * Callback that fills the activity's track-info fields from a fetched TrackInfo and the captured
 * audio item, then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132245$16 implements TrackInfoCallback {
	
	final Radio132245 this$0;
	final AudioItem val$audioItem;
	
	Radio132245$16(final Radio132245 this$0, final AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}
	
	/**
	 * Called with the fetched track info, which may be null.
	 * @param trackInfo The track info.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, and the field updates sit between onTrackEnded and
		// onTrackResumed.
		this$0.removeDialog(3);
		this$0.onTrackEnded();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo blanks artist, album and year, so no values from an earlier track stay
		// on screen.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year; 
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = ""; 
			this.this$0.trackInfoYear = "";
			
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this$0.notifyTrackInfoAvailable();
		this.this$0.showingTrackInfo = true;
		this$0.onTrackResumed();
		this.this$0.showDialog(2);
	}
}
