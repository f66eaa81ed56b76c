package com.fenvetor.alabama;

final class Radio132236$17 implements Runnable {
	final Radio132236 this$0;
    final AudioItem val$item;
    
    Radio132236$17(Radio132236 radio, AudioItem item) {
    this.this$0 = radio;
    val$item = item;
}

        @Override
        public final void run() {
	    	// Remove the Track Info progress dialog
	    	this$0.removeDialog(3);

	    	// Reset the Track Info fields
	    	this$0.resetTrackInfo();
	    	// Here prepareTrackInfo runs right after the reset and before any field is filled in,
	    	// so it sees the reset values.
	    	this$0.prepareTrackInfo();
	    			
			// Set the track info fields to empty strings
			this$0.trackInfoTitle = val$item.title;
	    	this$0.trackInfoArtist = "";
	    	this$0.trackInfoAlbum = "";
	    	this$0.trackInfoYear = "";
	    			
	    	// Clear the Shoutcast text
			this$0.trackInfoShoutcast = "";
			
			// Show the item's description
			this$0.trackInfoDescription = val$item.description;

			this$0.printTrackInfoAlbum();

	    	// Show the Track Info dialog box
			this$0.showingTrackInfo = true;
	    	this$0.showDialog(2);
        }
}
