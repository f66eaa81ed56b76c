/*
 * Receives the outcome of a Downloader request for one AudioItem. A ShoutcastInfo result is
 * passed, together with that item, to the activity's showTrackInfo. Error codes -3 and -1 store
 * the error text in lastBadHtml, and any other code is ignored.
 */
package com.fenvetor.alabama;

final class Radio132252$15 implements Downloader.ResultListener {
    final Radio132252 activity;
    private AudioItem audioItem;

    Radio132252$15(Radio132252 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = error;
            default:
        }
    }
}
