/*
 * Receives stream-info results for one AudioItem and hands successful ShoutcastInfo to the radio's
 * processShoutcastInfo.
 */
package com.fenvetor.alabama;

final class Radio132262$15 implements StreamInfoTask.ResultListener {
    Radio132262$15(final Radio132262 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.radio.processShoutcastInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorReason) {
        // Error codes -3 and -1 store the returned html in radio.lastHtml; any other code is
        // ignored.
        switch (errorReason) {
            case -3:
                this.radio.lastHtml = html;
                break;
            case -1:
                this.radio.lastHtml = html;
                break;
        }
    }
    final Radio132262 radio;
    final AudioItem item;
}
