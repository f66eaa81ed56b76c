/*
 * Download result listener for one AudioItem that forwards Shoutcast info to the activity, and
 * stores the HTML for status codes -3 or -1.
 */
package com.fenvetor.alabama;

final class Radio132254_15 implements Downloader.ResultListener {
		
		final Radio132254 activity;
		final AudioItem item;
		
		Radio132254_15(final Radio132254 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(final ShoutcastInfo result) {
			activity.onShoutcastInfoAvailable(item, result);
		}
		
		@Override
		public final void onError(final String html, final int statusCode) {
			if (statusCode == -3 || statusCode == -1) activity.lastBadHtml = html;
		}
	}
