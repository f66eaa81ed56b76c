/*
 * Listener bound to one Radio132248 screen and one AudioItem. A stream-info result is handed to
 * that screen's showTrackInfo for the same item, and an error stores the returned HTML only for
 * codes -1 and -3.
 */
package com.fenvetor.alabama;

final class Radio132248$15 implements StreamInfoTask.ResultListener {
    final Radio132248 this$0;
    final AudioItem val$audioItem;

    Radio132248$15(final Radio132248 radio, final AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Any other error code is ignored, leaving lastBadHtml as it was.
        switch (n) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = lastBadHtml;
                break;
        }
    }
}
