/*
 * Receives Downloader results for one AudioItem: on success it hands the ShoutcastInfo to the
 * radio, and on an error it may keep the returned html.
 */
package com.fenvetor.alabama;

final class Radio132278$15
    implements Downloader.ResultListener
{
	final Radio132278 radio;
    final AudioItem item;

    Radio132278$15(Radio132278 param1, AudioItem param2)
    {
    	radio = param1;
    	item = param2;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Radio132278.access$3100(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -1 and -3 store the html in radio.lastBadHtml; every other code is ignored.
        switch (errorCode)
        {
        case -1:
        case -3:
            radio.lastBadHtml = html;
            break;

        }
    }
}
