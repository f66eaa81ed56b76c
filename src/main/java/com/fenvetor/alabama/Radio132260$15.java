package com.fenvetor.alabama;

/**
 * Result listener for one item. Info is passed on to the outer class together with that item.
 */
final class Radio132260$15 implements Downloader.ResultListener {
    final Radio132260 radio;
    final AudioItem item;

    // Constructor, fields set from outer class parameters
    Radio132260$15(Radio132260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Radio132260.access$3100(radio, item, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Every status other than -3 and -1 is ignored, so lastBadHtml keeps the text from the
        // most recent such response.
        switch (status) {
        case -3:
        case -1:
            // Remember the response text for these statuses.
            radio.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
