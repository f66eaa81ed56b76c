package com.fenvetor.alabama;

final class Radio132236$16 implements TrackInfoCallback {
	final Radio132236 this$0;
    final AudioItem val$item;
    
    Radio132236$16(Radio132236 radio, AudioItem item) {
    this.this$0 = radio;
    val$item = item;
}

        /**
         * The title and description always come from the item. When no track info arrives, artist,
         * album and year are blanked. Dialog 3 is removed before dialog 2 is shown, and
         * prepareTrackInfo runs only after all fields are set.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
        		// Remove the Track Info progress dialog
        		this$0.removeDialog(3);

        		// Reset the Track Info fields
        		this$0.resetTrackInfo();
        		
        		// Set the default track title
        		this$0.trackInfoTitle = val$item.title;

        		// If it got some track info...
                if (trackInfo != null) {
                	this$0.trackInfoArtist = trackInfo.artist;
                	this$0.trackInfoAlbum = trackInfo.album;
                	this$0.trackInfoYear = trackInfo.year;
                }
                else {
                	// Set the track info fields to empty strings
                	this$0.trackInfoArtist = "";
                	this$0.trackInfoAlbum = "";
                	this$0.trackInfoYear = "";
                }
                
    			// Clear the Shoutcast text
    			this$0.trackInfoShoutcast = "";
    			
    			// Show the track description
    			this$0.trackInfoDescription = val$item.description;

        		this$0.printTrackInfoAlbum();
                
                // Show the Track Info dialog box
        		this$0.showingTrackInfo = true;
        		this$0.prepareTrackInfo();
                this$0.showDialog(2);
        }
}
