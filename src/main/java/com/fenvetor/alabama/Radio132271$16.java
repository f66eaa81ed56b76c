package com.fenvetor.alabama;

/**
 * Callback that fills in and shows the track info dialog once the track info is available.
 */
final class Radio132271$16 implements TrackInfoCallback {
      final Radio132271 outer;

      final AudioItem item;

      Radio132271$16(final Radio132271 radio, final AudioItem audioItem) {
            outer = radio;
            item = audioItem;
      }

      /* (non-Javadoc)
       * @see com.fenvetor.alabama.TrackInfoCallback#onTrackInfo(com.fenvetor.alabama.TrackInfo)
       */
      @Override
      public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is the progress dialog, dialog 2 the track info dialog
            outer.removeDialog(3);
            // The old track info dialog is removed before the fields are filled in, so
            // showDialog(2) below builds it again for this item.
            outer.removeTrackInfoDialog();
            outer.trackInfoTitle = item.title;
            if (info != null) {
                  outer.trackInfoArtist = info.artist;
                  outer.trackInfoAlbum = info.album;
                  outer.trackInfoYear = info.year;
            } else {
                  // Empty strings replace null info, so nothing from an earlier track is left in
                  // these fields.
                  outer.trackInfoArtist = "";
                  outer.trackInfoAlbum = "";
                  outer.trackInfoYear = "";
            }
            // This path has no Shoutcast data, so that field is always cleared.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updatePlayPauseButtonInfo();
            outer.showingTrackInfo = true;
            // Called before showDialog(2), so the next popup info update does not replace what is
            // about to be shown.
            outer.skipNextPopupInfoUpdate();
            outer.showDialog(2);
      }
}
