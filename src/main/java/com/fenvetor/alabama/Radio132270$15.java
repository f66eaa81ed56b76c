/*
 * Receives the result of a Downloader request for one AudioItem: a ShoutcastInfo result is passed
 * with the item to Radio132270.access$3100, and an error may leave its string in the radio's
 * lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132270$15 implements
		Downloader.ResultListener {
	final Radio132270 radio;
	final AudioItem item;

	Radio132270$15(Radio132270 act1,
                   AudioItem item1) {
		radio = act1;
		item = item1;
	}

	@Override
	public final void onResult(
			ShoutcastInfo shoutcastinfo) {
		Radio132270.access$3100(radio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the response
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
