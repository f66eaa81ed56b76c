/*
 * Downloader callback for one audio item: Shoutcast info goes to the radio's track-info display,
 * and an error with code -1 or -3 keeps the returned HTML in radio.lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132288$15 implements Downloader.ResultListener
{
	private final Radio132288 radio;
    private final AudioItem item;
    
    Radio132288$15(Radio132288 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		this.radio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Any other status code is ignored.
		switch (statusCode)
		{
			case -1:
			case -3:
			this.radio.lastBadHtml = html;
			break;
		}
	}
}
