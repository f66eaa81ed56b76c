/*
 * Forwards a stream-info result for one audio item to the radio; on error codes -3 and -1 it
 * stores the returned html in the radio's lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132287$15 implements StreamInfoTask.ResultListener {
    final Radio132287 radio;
    final AudioItem item;
    
    Radio132287$15(Radio132287 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        Radio132287.access$3100(radio, item, info);
    }
    
    @Override
    public final void onError(String html, int i) {
        switch(i) {
            case -3: 
            case -1: {
                radio.lastBadHtml = html;
            }
            // Other codes, -2 included, do nothing.
            case -2: 
            default: {
            }
        }
    }
}
