/*
 * fills the radio's track-info fields from a lookup result for one audio item, blanking artist,
 * album and year when the result is null and the shoutcast field always, then removes dialog 3 and
 * shows dialog 2 with showingTrackInfo set.
 */
package com.fenvetor.alabama;

final class Radio132259$16 implements TrackInfoCallback {
    Radio132259$16(Radio132259 this$0, AudioItem item) { radio = this$0; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio132259.access$5200(radio);
		radio.trackInfoTitle = item.title;

		// a null result still shows the dialog, with title and description taken from the item.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132259.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio132259.access$5400(radio);
		radio.showDialog(2);
	}

	private final Radio132259 radio;
	private final AudioItem item;
}
