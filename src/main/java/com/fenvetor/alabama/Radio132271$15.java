package com.fenvetor.alabama;

/**
 * Callback for getting the info shown in the 'now playing' popup dialog.
 */
final class Radio132271$15 implements Downloader.ResultListener {
      final Radio132271 outer;

      final AudioItem item;

      /**
       * The radio and item are kept so the callback can show the dialog for that item later.
       */
      Radio132271$15(final Radio132271 radio, final AudioItem audioItem) {
            outer = radio;
            item = audioItem;
      }

      @Override
      public final void onError(final String sourceHtml, final int errorCode) {
            // Only the error codes -3 and -1 keep the failing source text
            if (errorCode == -3 || errorCode == -1) {
                  // Other error codes leave the previously stored source text in place.
                  outer.lastBadHtml = sourceHtml;
            }
      }

      /* (non-Javadoc)
       * @see com.fenvetor.alabama.Downloader.ResultListener#onResult(com.fenvetor.alabama.ShoutcastInfo)
       */
      @Override
      public final void onResult(final ShoutcastInfo info) {
            // The dialog is shown for the item captured in the constructor, which may differ from
            // the one playing now.
            outer.showTrackInfoDialog(item, info);
      }
}
