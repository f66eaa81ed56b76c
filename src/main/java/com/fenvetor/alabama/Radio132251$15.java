/*
 * Handles a Downloader result for an AudioItem: a ShoutcastInfo is passed to the radio's
 * showTrackInfo for that item, and on an error the returned html may be stored in the radio's
 * lastHtml.
 */
package com.fenvetor.alabama;

final class Radio132251$15 implements Downloader.ResultListener
{
    final Radio132251 radio;
    final AudioItem item;
    
    Radio132251$15(Radio132251 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String html, int resultCode)
    {
        // only result codes -3 and -1 keep the returned html
        if (resultCode != -3 && resultCode != -1)
        {
            return;
        }
        radio.lastHtml = html;
    }
}
