/*
 * Forwards a Shoutcast fetch result for one audio item to the owning activity: info goes to
 * showTrackInfo, and some errors leave their text in lastHtml.
 */
package com.fenvetor.alabama;

final class ShoutcastResultListener implements ShoutcastFetcher.ResultListener {

    final Radio132257 activity;
    final AudioItem item;

    ShoutcastResultListener(Radio132257 radio, AudioItem audioitem)
    {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned page
        if(i == -3 || i == -1)
            activity.lastHtml = s;
    }
}
