/*
 * Listens for results tied to one Radio132239 and AudioItem: it passes Shoutcast info along with
 * the item, and keeps the HTML on the radio only for status codes -3 and -1.
 */
package com.fenvetor.alabama;

final class Radio132239$15 implements Downloader.ResultListener {
	final Radio132239 radio;
	final AudioItem item;

	Radio132239$15(Radio132239 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Radio132239.access$3100(radio, item, info);
	}

	@Override
	public final void onResponse(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastHtml = html;
		}
	}
}
