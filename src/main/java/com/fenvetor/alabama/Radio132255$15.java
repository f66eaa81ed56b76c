/*
 * Result listener bound to one Radio132255 and one AudioItem: a result is passed with both to
 * Radio132255.access$3100, and an error with code -3 or -1 stores the page in lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132255$15 implements Downloader.ResultListener {
	final Radio132255 this$0;
	final AudioItem val$a;

	Radio132255$15(Radio132255 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Radio132255.access$3100(this$0, val$a, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// only the -3 and -1 results keep the returned page
		if (code != -3 && code != -1) {
			return;
		}
		this$0.lastBadHtml = html;
	}
}
