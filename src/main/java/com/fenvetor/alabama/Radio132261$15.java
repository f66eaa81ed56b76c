/*
 * Forwards a stream info result for one item to the activity's track info dialog; on error, only
 * codes -3 and -1 keep the returned HTML in lastBadHtml, and others are dropped.
 */
package com.fenvetor.alabama;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
    private final Radio132261 activity;
    private final AudioItem item;

    StreamInfoListener(Radio132261 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        activity.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 ||
            code == -1)
            activity.lastBadHtml = html;
    }
}
