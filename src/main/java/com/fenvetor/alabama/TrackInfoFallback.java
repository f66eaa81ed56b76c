/*
 * Closes dialog 3 and shows track info dialog 2 filled only with the audio item's title as station
 * and its URI, with artist, title, album and comment cleared.
 */
package com.fenvetor.alabama;

final class TrackInfoFallback implements Runnable {

	final Radio132242 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio132242 radioActivity, AudioItem audioItem) {
		this.radio = radioActivity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.prepareTrackInfoDialog();
        
        radio.trackInfoStation = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoTitle = "";
        radio.trackInfoAlbum = "";
    	radio.trackInfoComment = "";
        radio.trackInfoUrl = item.uri;
        
        radio.updateTrackInfo();
        // The ready flag is raised only after every field is assigned and updateTrackInfo has run,
        // just before dialog 2 opens.
        radio.trackInfoReady = true;
        radio.showDialog(2);
	}
}
