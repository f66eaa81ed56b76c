package com.fenvetor.alabama;

/**
 * Passes Shoutcast results for one item to radio. Errors only store the unparsed HTML for codes -1
 * and -3, and any other code is dropped.
 */
final class TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener {
	final Radio132273 radio;
	final AudioItem item;
	TrackInfoResultListener(Radio132273 r, AudioItem item) {
		radio = r;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String badHTML, int resultCode) {
		// Only these result codes carry the HTML that could not be parsed
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = badHTML;
			break;
		default:	
			break;
		}
	}
}
