/*
 * Runnable that opens dialog 2 for the captured AudioItem showing only its title and description,
 * with artist, album, year and Shoutcast cleared. It takes the same steps as the null TrackInfo
 * path of Radio132275$16, except that access$5400 is called earlier.
 */
package com.fenvetor.alabama;

final class Radio132275$17
  implements Runnable
{
  final Radio132275 this$0;
  final AudioItem val$item;

  Radio132275$17(Radio132275 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio132275.access$5200(this.this$0);
    Radio132275.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio132275.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
