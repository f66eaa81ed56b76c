/*
 * Download listener for one AudioItem: it passes stream info to radio.showTrackInfo and keeps the
 * HTML from error status -3 or -1 in radio.lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132256$15 implements Downloader.ResultListener {

	final Radio132256 radio;
	final AudioItem item;
	Radio132256$15(Radio132256 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}

}
