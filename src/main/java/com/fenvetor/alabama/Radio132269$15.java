/*
 * Listens for the result of a Shoutcast info request made for one audio item: it keeps the
 * response text when the code is -3 or -1 and passes loaded info, with that item, back to the
 * activity.
 */
package com.fenvetor.alabama;

final class Radio132269$15 implements ShoutcastInfoTask.ResultListener {
    final Radio132269 radio132269;
    final AudioItem item;

    Radio132269$15(Radio132269 radio132269, AudioItem audioItem) {
        this.radio132269 = radio132269;
        this.item = audioItem;
    }

    @Override
    public final void onFileResult(String result, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.radio132269.lastBadHtml = result;
        }
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo shoutcastInfo) {
        this.radio132269.handleShoutcastInfoResult(this.item, shoutcastInfo);
    }
}
