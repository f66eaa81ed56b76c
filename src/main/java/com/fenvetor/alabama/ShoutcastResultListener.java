/*
 * Passes Shoutcast fetch results for one audio item to the radio screen to display; error messages
 * are kept only for ids -3 and -1.
 */
package com.fenvetor.alabama;

final class ShoutcastResultListener implements ShoutcastInfoFetcher.ResultListener {

	final Radio132277 radio;
	final AudioItem item;

	ShoutcastResultListener(Radio132277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int id) {
		// Other error ids are ignored, and lastBadHtml keeps its old value.
		switch (id) {
			case -3:
			case -1:
				radio.lastBadHtml = message;
		}
	}
}
