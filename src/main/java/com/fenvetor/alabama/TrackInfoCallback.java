package com.fenvetor.alabama;

/**
 * Callbacks for current track information.
 */
final class TrackInfoCallback
        implements TrackInfoListener {
    
    final Radio132272 radio;
    final AudioItem item;
    
    TrackInfoCallback(Radio132272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Method invoked with the information received asynchronously.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        
        // Remove the dialog.
        radio.removeDialog(3);
        // Cleared first, so nothing from a previous track survives.
        radio.clearTrackInfo();

       // Use this object's playlist item, not the radio's current item.
                radio.trackTitle = this.item.title; 
                
                // A null trackInfo gives empty strings, never nulls, for artist, album and year.
                if (trackInfo != null) {
                    radio.trackArtist = trackInfo.artist;
                    radio.trackAlbum = trackInfo.album;
                    radio.trackYear = trackInfo.year;
                } else {
                    // If no more information is available: set other text
                    //  accordingly.
                    radio.trackArtist = "";
                    radio.trackAlbum = "";
                    radio.trackYear = "";
                }
                radio.trackShoutcast = "";
                radio.trackDescription = this.item.description;
                radio.updateTrackInfoFields();
                // Fields are updated before the flag and the views, and dialog 3 is removed before
                // dialog 2 is shown.
                radio.showingTrackInfo = true;
                radio.updateTrackInfoViews();
                radio.showDialog(2);
    }
};
