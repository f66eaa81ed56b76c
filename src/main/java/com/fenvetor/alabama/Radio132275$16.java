/*
 * Track info callback that closes dialog 3, fills the Radio132275 trackInfo fields from the
 * captured AudioItem and the returned TrackInfo, and then opens dialog 2 with showingTrackInfo
 * set.
 */
package com.fenvetor.alabama;

final class Radio132275$16
  implements TrackInfoCallback
{
  final Radio132275 this$0;
  final AudioItem val$item;

  Radio132275$16(Radio132275 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio132275.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null TrackInfo leaves artist, album and year as empty strings, so the dialog shows only
    // the item's title and description.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both paths.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio132275.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio132275.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
