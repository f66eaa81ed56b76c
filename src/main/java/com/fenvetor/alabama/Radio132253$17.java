/*
 * Shows dialog 2 for the captured item with only its title and description, after removing dialog
 * 3 and clearing the pending info; artist, album, year and shoutcast are emptied. Unlike the
 * TrackInfoCallback, prepareInfoDialog runs here before the fields are set.
 */
package com.fenvetor.alabama;

final class Radio132253$17 implements Runnable
{
        final Radio132253 this$0;
        final AudioItem val$item;

        Radio132253$17(Radio132253 this$0, AudioItem audioitem)
        {
            super();
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Radio132253.clearPendingInfo(this$0);
            Radio132253.prepareInfoDialog(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Radio132253.refreshTrackInfoViews(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
}
