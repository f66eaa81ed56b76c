/*
 * Forwards a Downloader result for one AudioItem to a Radio132268: stream info feeds its track
 * info update loop, and failure HTML may be kept.
 */
package com.fenvetor.alabama;

final class Radio132268$15 implements Downloader.ResultListener {
	final Radio132268 radio;
	final AudioItem item;

	Radio132268$15(Radio132268 Radio_132268, AudioItem item)
	{
		radio = Radio_132268;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo stats)
	{
		radio.trackInfoUpdateLoop(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastHtml = html;
		}
	}
}
