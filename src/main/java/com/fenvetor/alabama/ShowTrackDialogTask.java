package com.fenvetor.alabama;

/**
 * Task that shows the track info dialog without additional track details.
 */
final class ShowTrackDialogTask
        implements Runnable {
    
    final Radio132272 radio;
    final AudioItem item;
    
    ShowTrackDialogTask(Radio132272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
                // Views are refreshed right after clearing, before the fields below are filled.
                radio.updateTrackInfoViews();
                
                // Use this object's playlist item, not the radio's current
                //  item.
                radio.trackTitle = this.item.title; 
                
                // No track info available, set other text accordingly.
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
                // The Shoutcast text is blank too, matching TrackInfoCallback's fallback when no
                // track info arrives.
                radio.trackShoutcast = "";
                radio.trackDescription = this.item.description;
                radio.updateTrackInfoFields();
                radio.showingTrackInfo = true;
                radio.showDialog(2);
    }
};
