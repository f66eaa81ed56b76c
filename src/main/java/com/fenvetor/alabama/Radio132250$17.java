/*
 * Removes dialog 3, then shows the item's title and description in dialog 2 with the other
 * track-info fields empty.
 */
package com.fenvetor.alabama;

final class Radio132250$17 implements Runnable
{
	final Radio132250 owner;
	final AudioItem item;

	Radio132250$17(Radio132250 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Radio132250.access$5200(this.owner);
		// Unlike the callback path, access$5400 runs here before the fields are filled.
		Radio132250.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio132250.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
