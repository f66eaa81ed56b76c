/*
 * Passes a downloader's Shoutcast result for one captured audio item back to the owning
 * Radio132236, and on two error codes keeps the returned HTML there.
 */
package com.fenvetor.alabama;

final class Radio132236$15 implements Downloader.ResultListener {
	final Radio132236 this$0;
    final AudioItem val$item;
    
    Radio132236$15(Radio132236 radio, AudioItem item) {
        this.this$0 = radio;
        val$item = item;
    }

        @Override
        public final void onResult(ShoutcastInfo result) {
            this$0.gotPartialShoutcastInfo(val$item, result);
        }

        @Override
        public final void onError(String html, int exception) {
            // Any other error code leaves lastBadHtml unchanged.
            if (exception == -3 || exception == -1) {
            	this$0.lastBadHtml = html;
            }
        }
}
