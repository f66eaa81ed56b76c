/*
 * Receives the result of a Downloader request for one AudioItem: SHOUTcast info is handed to
 * Radio132265.access$3100 with that item, and on failure reasons -3 or -1 the returned HTML is
 * kept in radio.lastBadHtml, while other reason codes are ignored.
 */
package com.fenvetor.alabama;

final class Radio132265$15 implements Downloader.ResultListener {

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio132265.access$3100(radio, item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String SHOUTcastHtml, int reason) {
        switch (reason) {
        case -3:
            // fallthrough
        case -1:
            radio.lastBadHtml = SHOUTcastHtml;
            break;
        }
    }

    Radio132265$15(Radio132265 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        item = audioitem;
    }

    private final Radio132265 radio;
    private final AudioItem item;
}
