/*
 * A result, even a null one, is passed on with the item to radio.getTrackInfo, while an error only
 * records its HTML.
 */
package com.fenvetor.alabama;

final class TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener {
	final Radio132258 radio;
    final AudioItem item;

    TrackInfoResultListener(final Radio132258 radio, final AudioItem item){
        this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onResult(final ShoutcastInfo shoutcast) {
		//continue even if shoutcast is null
		radio.getTrackInfo(item, shoutcast);
    }

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if (errorCode==-3
				||
		 errorCode==-1) {
			radio.lastBadHtml = html;
		}
	}
}
