/*
 * Track-info callback for one AudioItem that dismisses dialog 3 and cancels the pending timeout.
 * It then fills the activity's track-info fields and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132254_16 implements TrackInfoCallback { 
		
		final Radio132254 activity;
		final AudioItem item;

		Radio132254_16(final Radio132254 activity, final AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo result) {
			activity.removeDialog(3);
			activity.cancelTrackInfoTimeout();
			activity.trackInfoTitle = item.title;
			if (result != null) {
				activity.trackInfoArtist = result.artist;
				activity.trackInfoAlbum = result.album;
				activity.trackInfoYear = result.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.setAlbumArtSizes();
			activity.showingTrackInfo = true;
			activity.restoreStationLogo();
            activity.showDialog(2);
		}
	}
