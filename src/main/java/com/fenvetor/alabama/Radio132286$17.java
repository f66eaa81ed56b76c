/*
 * Fills the owner's track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast text blank, then shows dialog 2; unlike the TrackInfoCallback path, it reopens the
 * progress dialog before setting the fields.
 */
package com.fenvetor.alabama;

final class Radio132286$17 implements Runnable
{
	final Radio132286 owner;
    
    final AudioItem item;

    Radio132286$17(Radio132286 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.showProgressDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.linkifyDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
