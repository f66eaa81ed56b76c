/*
 * Relays the outcome of a track-info download for one playlist item back to the radio screen: a
 * successful result is shown against that item, while an error only stores the returned HTML for
 * two codes.
 */
package com.fenvetor.alabama;

/**
 * Callbacks for current track information.
 */
final class AudioItemCallback implements Downloader.ResultListener {
    
    final Radio132272 radio;
    final AudioItem item;
    
    AudioItemCallback(Radio132272 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    
    
    @Override
    public final void onError(String html, int errorCode) {

        // Remember the HTML only for error codes -3 and -1.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            radio.lastBadHtml = html;
        }
    }

};
