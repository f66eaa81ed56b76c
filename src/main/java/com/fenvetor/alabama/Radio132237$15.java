/*
 * Handles a Downloader result for one audio item: a ShoutcastInfo goes to showTrackInfo with that
 * item, and an error string is kept in lastBadHtml only for codes -3 or -1.
 */
package com.fenvetor.alabama;

final class Radio132237$15 implements Downloader.ResultListener {

	final Radio132237 this$0;
	final AudioItem val$audioItem;
	
	Radio132237$15(Radio132237 radio132237, AudioItem audioitem) {
		this$0 = radio132237 ;
		val$audioItem = audioitem ;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$audioItem, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		if ( (i == -3) || (i == -1)) {
			this$0.lastBadHtml = s;
		}
	}
}
