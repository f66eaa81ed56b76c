/*
 * Passes Downloader results back to the Radio132274 screen for one AudioItem: stream info goes to
 * showTrackInfo, and a failure keeps the returned HTML in lastBadHtml for codes -3 and -1 only.
 */
package com.fenvetor.alabama;

final class Radio132274$15 implements Downloader.ResultListener {

    final Radio132274 radio;
    final AudioItem item;

    Radio132274$15(Radio132274 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio132274.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only these result codes keep the returned page
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

}
