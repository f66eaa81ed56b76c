/*
 * Shows dialog 2 for a track that has no fetched info. After removing dialog 3 and resetting the
 * track-info state, it keeps only the track's title and description, blanks the other fields and
 * refreshes the views before showing the dialog.
 */
package com.fenvetor.alabama;

final class TrackInfoFallback
    implements Runnable
{

    private final Radio132285 radio;
    private final AudioItem track;

    TrackInfoFallback(Radio132285 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
