/*
 * Receives stream info for one audio item and shows it through the radio. On error codes -1 or -3
 * it records the failing URL in the radio's lastBadHtml; any other code is ignored.
 */
package com.fenvetor.alabama;

final class Radio132280$15 implements ShoutcastInfoTask.ResultListener {

	final Radio132280 radio;
	final AudioItem item;

	Radio132280$15(final Radio132280 radio,	final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo aStreaminfo) {
		radio.showTrackInfo(item, aStreaminfo);
	}

	@Override
	public final void onError(final String urlLocator,
			final int kludgeIncompatibleAlbumArt) {
		switch (kludgeIncompatibleAlbumArt) {
		default:
			break;
		case -3:
		case -1:
			radio.lastBadHtml = urlLocator;
			break;
		}
	}
}
