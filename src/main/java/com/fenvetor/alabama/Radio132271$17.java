package com.fenvetor.alabama;

/**
 * Hides the progress dialog box when the track info is not available, and shows the track info dialog
 * with only the item's own title and description.
 */
final class Radio132271$17 implements Runnable {
      final Radio132271 outer;

      final AudioItem item;

      Radio132271$17(final Radio132271 radio, final AudioItem audioItem) {
            outer = radio;
            item = audioItem;
      }

      /* (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      @Override
      public final void run() {
            // Dialog 3 is the progress dialog, dialog 2 the track info dialog
            outer.removeDialog(3);
            // As in the callback that receives track info, the old dialog is removed before the
            // fields are set.
            outer.removeTrackInfoDialog();
            outer.skipNextPopupInfoUpdate();
            outer.trackInfoTitle = item.title;
            // Only the item's own title and description are kept; the other fields are cleared so
            // nothing from an earlier track shows.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updatePlayPauseButtonInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
      }
}
