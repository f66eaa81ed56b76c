/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the owner's track-info fields
 * and then shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132250$16 implements TrackInfoCallback
{
	final Radio132250 owner;
	final AudioItem item;

	Radio132250$16(Radio132250 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Radio132250.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null. Title and
		// description always come from the item, and the Shoutcast field is always cleared.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio132250.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio132250.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
