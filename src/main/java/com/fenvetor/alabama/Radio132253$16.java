/*
 * Fills Radio132253's track-info fields for the captured item and shows dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the
 * TrackInfo or become empty strings when it is null, and the shoutcast field is always emptied.
 */
package com.fenvetor.alabama;

final class Radio132253$16 implements TrackInfoCallback
{
        final Radio132253 this$0;
        final AudioItem val$item;

        Radio132253$16(Radio132253 this$0, AudioItem audioitem)
        {
            super();
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            this$0.removeDialog(3);
            Radio132253.clearPendingInfo(this$0);
            this$0.trackInfoTitle = val$item.title;
            if (info != null) {
                this$0.trackInfoArtist = info.artist;
                this$0.trackInfoAlbum = info.album;
                this$0.trackInfoYear = info.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // Views are refreshed and the dialog prepared before showDialog so it opens with the
            // values set above.
            Radio132253.refreshTrackInfoViews(this$0);
            this$0.showingTrackInfo = true;
            Radio132253.prepareInfoDialog(this$0);
            this$0.showDialog(2);
        }
}
