/*
 * Handles a downloader result for one audio item. Success forwards the item and its ShoutcastInfo
 * to Radio132263.showTrackInfo, while an error only stores its text, and only for codes -1 and -3.
 */
package com.fenvetor.alabama;

final class Radio132263$15 implements Downloader.ResultListener {
    final AudioItem val$item;
    final Radio132263 this$0;

    Radio132263$15(Radio132263 radio132263, AudioItem audioitem) {
        this$0 = radio132263;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio132263.showTrackInfo(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code is ignored and leaves lastBadHtml unchanged.
        switch (i) {
            case -1:
            case -3:
                this$0.lastBadHtml = s;
                break;
        }
    }
}
