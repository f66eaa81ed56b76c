/*
 * Result callback for a Downloader request tied to one Radio132253 and one AudioItem: a
 * ShoutcastInfo result is passed with the captured item to Radio132253.showTrackInfo, while an
 * error whose status is -3 or -1 stores its html in lastBadHtml and any other status is ignored.
 */
package com.fenvetor.alabama;

final class Radio132253$15 implements Downloader.ResultListener
{
        final Radio132253 this$0;
        final AudioItem val$item;

        Radio132253$15(Radio132253 this$0, AudioItem audioitem)
        {
            super();
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            Radio132253.showTrackInfo(this$0, val$item, info);
        }

        @Override
        public final void onError(String html, int status) 
        {
            if (status == -3 || status == -1) {
                this$0.lastBadHtml = html;
            }
        }
}
