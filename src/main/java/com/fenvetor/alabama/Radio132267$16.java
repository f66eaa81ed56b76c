/*
 * Callback bound to one Radio132267 and one AudioItem. When track info arrives it removes dialog
 * 3, fills the activity's info fields from the item and the result, marks track info loaded,
 * updates the display and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132267$16
  implements TrackInfoCallback
{
  final Radio132267 outer;
  final AudioItem item;

  Radio132267$16(Radio132267 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.toggleRefreshAction();
    this.outer.infoTitle = this.item.title;
    // A null result blanks artist, song and album rather than leaving values from an earlier
    // track.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoSong = trackInfo.song;
      this.outer.infoAlbum = trackInfo.album;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoSong = "";
      this.outer.infoAlbum = "";
    }
    this.outer.infoDetails = "";
    this.outer.infoDescription = this.item.description;
    this.outer.refreshTrackInfo();
    this.outer.trackInfoLoaded = true;
    this.outer.updateDisplay();
    this.outer.showDialog(2);
  }
}
