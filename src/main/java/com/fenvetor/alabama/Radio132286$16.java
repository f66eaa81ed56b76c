/*
 * Handles a track info result for one AudioItem by clearing dialog 3 and the progress dialog,
 * filling the owner's trackInfo fields from the item and the result, and then showing dialog 2
 * with showingTrackInfo set.
 */
package com.fenvetor.alabama;

final class Radio132286$16 implements TrackInfoCallback
{
	final Radio132286 owner;
    
    final AudioItem item;

    Radio132286$16(Radio132286 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.linkifyDescription();
        owner.showingTrackInfo = true;
        owner.showProgressDialog();
        owner.showDialog(2);
    }
}
