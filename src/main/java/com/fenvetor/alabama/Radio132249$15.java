/*
 * Forwards a fetched ShoutcastInfo and its AudioItem to Radio132249.access$3100, and on error
 * codes -1 or -3 stores the error string in the outer lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132249$15 implements ShoutcastInfoFetcher.ResultListener {
    final Radio132249 outer;
    final AudioItem item;

    Radio132249$15(Radio132249 radio132249, AudioItem audioItem) {
        outer = radio132249;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio132249.access$3100(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -1 || i == -3) {
            outer.lastBadHtml = str;
        }
    }
}
