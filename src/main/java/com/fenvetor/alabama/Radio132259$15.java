/*
 * listens for a download result for one audio item: on status -3 or -1 it keeps the response html
 * on the radio, and it passes shoutcast info with the item to access$3100.
 */
package com.fenvetor.alabama;

final class Radio132259$15 implements Downloader.ResultListener {
    Radio132259$15(Radio132259 this$0, AudioItem item) { radio = this$0; this.item = item; }

    @Override
    public final void onResponse(String html, int status)
	{
		// other status values leave lastBadHtml as it was.
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		Radio132259.access$3100(radio, item, shoutcastInfo);
	}

	final Radio132259 radio;
	final AudioItem item;
}
