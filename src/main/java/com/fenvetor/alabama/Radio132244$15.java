/*
 * Listener for a track-info download: a result is shown for the captured item, and only error
 * codes -3 and -1 store the returned page text in lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132244$15 implements Downloader.ResultListener {
	final Radio132244 radio;
	final AudioItem item;

	Radio132244$15(Radio132244 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = badHtml;
	}
}
