/*
 * Callback that fills the radio's track-info fields from the loaded TrackInfo plus the item's
 * title and description, then prepares the dialog, marks it as showing, binds the service and
 * shows dialog 2.
 */
package com.fenvetor.alabama;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio132258 radio;
	final AudioItem item;
	
    TrackInfoLoadCallback(final Radio132258 radio, final AudioItem item){
        this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info){
    	radio.removeDialog(3);
    	
    	radio.releaseTrackInfoLock();

    	radio.trackInfoTitle = item.title;

    	// A null info still shows the dialog, with artist, album and year left blank.
    	if (info!=null){
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
    	} else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	
    	radio.trackInfoShoutcast = "";
    	
    	radio.trackInfoDescription = item.description;

    	radio.customPrepareDialog();
    	
    	radio.showingTrackInfo = true;

    	radio.bindTrackInfoService();
    	
    	radio.showDialog(2);
	}
}
