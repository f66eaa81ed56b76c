/*
 * Downloader listener tied to one AudioItem: Shoutcast metadata goes to the owning Radio132279's
 * showTrackInfo for that item, and for result codes -3 or -1 the returned html is kept in
 * lastBadHtml.
 */
package com.fenvetor.alabama;

final class Radio132279$15 implements Downloader.Listener {
    final /* synthetic */ Radio132279 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio132279$15(Radio132279 this$0, AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$a, shoutcastInfo);
    }

    @Override
    public final void onResult(String html, int result) {
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
