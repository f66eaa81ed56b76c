package com.fenvetor.alabama;

/**
 * Shows the shoutcast info for an item as soon as we have it, and remembers the URL on certain errors.
 */
final class TrackInfoResultListener implements ResultListener 
{
    final Radio132264 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio132264 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onInfo(final ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, int error)
    {
        // Only errors -3 and -1 record the URL; other codes leave lastFailedUrl unchanged.
        if (error == -3 || -1 == error)
        {
            radio.lastFailedUrl = url;
        }
    }
}
