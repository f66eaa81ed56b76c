/*
 * Fills Radio132285's track-info fields from a TrackInfo result and the track itself. It then
 * refreshes the views, prepares the dialog and shows dialog 2 after removing dialog 3.
 */
package com.fenvetor.alabama;

final class TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    private final Radio132285 radio;
    private final AudioItem track;

    TrackInfoCallbackImpl(Radio132285 radio, AudioItem track)
    {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = track.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the track, and the shoutcast field is always cleared.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
