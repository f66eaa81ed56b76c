/*
 * Downloader listener for one radio and item that hands a successful result to showTrackInfo for
 * that item.
 */
package com.fenvetor.alabama;

final class Radio132266$15 implements Downloader.ResultListener {
 Radio132266$15(final Radio132266 radio_, final AudioItem item_) {
	radio = radio_;
	item = item_;
}

@Override
public final void onResult(final ShoutcastInfo shoutcastInfo_) {
	radio.showTrackInfo(item, shoutcastInfo_);
}

@Override
public final void onError(final String streamUrl, final int errCode) {
	// Only these two codes store the URL in lastBadHtml; every other error is ignored.
	if (errCode == -3 || errCode == -1) {
		radio.lastBadHtml = streamUrl;
	}
}

private final Radio132266 radio;
private final AudioItem item;
}
