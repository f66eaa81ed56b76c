/*
 * Handles the result of a track info lookup: closes dialog 3, ends the request, copies artist,
 * title and album into the activity, adds the item's title as station and its URI, then shows
 * dialog 2.
 */
package com.fenvetor.alabama;

final class TrackInfoReceiver implements TrackInfoCallback {

	final Radio132242 radio;
	final AudioItem item;
	
	TrackInfoReceiver(Radio132242 radioActivity, AudioItem audioItem) {
		this.radio = radioActivity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        
        radio.trackInfoStation = item.title;
        
        // A null result is treated like the fallback, so empty strings rather than nulls reach the
        // dialog fields.
        if (trackInfo != null){
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoTitle = trackInfo.title;
            radio.trackInfoAlbum = trackInfo.album;
        }else{
        	radio.trackInfoArtist = "";
        	radio.trackInfoTitle = "";
            radio.trackInfoAlbum = "";
        }
    	radio.trackInfoComment = "";
        radio.trackInfoUrl = item.uri;
        
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);

	}
}
