/*
 * Passes a downloader result for one track to Radio132285.showTrackInfo; on error it keeps the
 * returned HTML in lastBadHtml only for codes -3 and -1, and leaves it unchanged for any other
 * code.
 */
package com.fenvetor.alabama;

final class TrackInfoResultListener
    implements Downloader.ResultListener
{

    private final Radio132285 radio;
    private final AudioItem track;

    TrackInfoResultListener(Radio132285 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(track, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }
}
