/*
 * Runnable that fills the activity's info fields with no track data: title and description come
 * from the item, and artist, song, album and details are blank. It then marks track info loaded
 * and shows dialog 2, as the track-info callback does.
 */
package com.fenvetor.alabama;

final class Radio132267$17
  implements Runnable
{
  final Radio132267 outer;
  final AudioItem item;

  Radio132267$17(Radio132267 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.toggleRefreshAction();
    this.outer.updateDisplay();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoSong = "";
    this.outer.infoAlbum = "";
    this.outer.infoDetails = "";
    this.outer.infoDescription = this.item.description;
    this.outer.refreshTrackInfo();
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
