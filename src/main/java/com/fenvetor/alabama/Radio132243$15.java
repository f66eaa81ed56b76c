/*
 * Downloader listener bound to one AudioItem. A parsed ShoutcastInfo is passed with that item to
 * plsListener_onParseCompleted. Statuses -3 and -1 store the returned html in lastBadHtml, and
 * every other status is ignored.
 */
package com.fenvetor.alabama;

final class Radio132243$15 implements Downloader.ResultListener
{
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		radio.plsListener_onParseCompleted(item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
			default:
		}
	}

	final Radio132243 radio;
	private final AudioItem item;

	Radio132243$15(Radio132243 radio2, AudioItem item)
	{
		radio = radio2;
		this.item = item;
	}
}
