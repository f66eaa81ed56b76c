/*
 * Listens for a Downloader result for one item: a success opens the track info dialog with the
 * returned ShoutcastInfo, and an error with code -3 or -1 keeps the returned HTML in the radio's
 * lastBadHtml, while other codes are ignored.
 */
package com.fenvetor.alabama;

final class Radio132241$15 implements Downloader.ResultListener {
    final Radio132241 radio;
    final AudioItem item;
    Radio132241$15(Radio132241 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Radio132241.showTrackInfoDialog(radio, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
