/*
 * A callback for a ShoutcastInfoTask started for one AudioItem: info received is shown for that
 * item, and on error codes -1 or -3 the returned string is kept in radio.lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132247$15 implements ShoutcastInfoTask.Listener {
    final Radio132247 radio;
    final AudioItem item;
    
    Radio132247$15(Radio132247 paramRadio132247, AudioItem paramAudioItem) {
        radio = paramRadio132247;
        item = paramAudioItem;
    }
    
    @Override
    public final void onInfo(ShoutcastInfo paramShoutcastInfo) {
        radio.showTrackInfo(item, paramShoutcastInfo);
    }
    
    @Override
    public final void onError(String paramString, int rc) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        switch (rc) {
            case -1:
            case -3:
                radio.lastBadHtml = paramString;
        }
    }
}
