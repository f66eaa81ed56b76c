/*
 * Runnable that shows track info built from the AudioItem alone: after closing dialog 3 it
 * releases the lock, binds the service, copies only title and description, blanks the other
 * fields, then prepares and shows dialog 2.
 */
package com.fenvetor.alabama;

final class TrackInfoFallback implements Runnable {
	final Radio132258 radio;
	final AudioItem item;

	TrackInfoFallback(final Radio132258 radio, final AudioItem item){
        this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run(){
        radio.removeDialog(3);

        radio.releaseTrackInfoLock();
        radio.bindTrackInfoService();
    	
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	
    	radio.trackInfoDescription = item.description;

    	radio.customPrepareDialog();

    	radio.showingTrackInfo = true;
    	
    	radio.showDialog(2);
    }
}
