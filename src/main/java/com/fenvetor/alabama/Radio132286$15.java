/*
 * Passes stream info results for one AudioItem to its Radio132286 owner, showing parsed info
 * through showTrackInfo and storing the raw page in lastHtml only for codes -3 and -1.
 */
package com.fenvetor.alabama;

final class Radio132286$15 implements StreamInfoTask.ResultListener
{
    final Radio132286 owner;
    
    final AudioItem item;

    Radio132286$15(Radio132286 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onPageLoaded(String html, int code)
    {
        switch (code)
        {
            // Any other code leaves lastHtml unchanged.
            default:
                return;
            case -3:
            case -1:
        }
        owner.lastHtml = html;
    }
}
