/*
 * Passes a resolved ShoutcastInfo, together with the stored item, on to the radio; errors change
 * the radio only for some codes.
 */
package com.fenvetor.alabama;

final class Radio132283$15 implements Downloader.ResultListener {

    Radio132283$15(Radio132283 radio1, AudioItem audioitem) {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(ShoutcastInfo shoutcastinfo) {
        Radio132283.access$3100(radio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    final Radio132283 radio;
    final AudioItem item;
}
