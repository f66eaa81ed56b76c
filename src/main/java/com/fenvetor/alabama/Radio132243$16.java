/*
 * TrackInfoCallback that removes dialog 3 and fills the radio's track fields for one AudioItem,
 * then shows dialog 2. The title and description always come from the item, and the other fields
 * come from the lookup result.
 */
package com.fenvetor.alabama;

final class Radio132243$16 implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		radio.removeDialog(3);
		radio.updateTrackInfoTrackURI();

		radio.trackTitle = trackItem.title;

		// A null result sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (result != null)
		{
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = trackItem.description;

		radio.updateTrackInfoURLs();
		radio.showingTrackInfo = true;
		radio.setTrackDescriptionView();

		radio.showDialog(2);
	}

	final Radio132243 radio;
	private final AudioItem trackItem;

	Radio132243$16(Radio132243 radio, AudioItem trackItem)
	{
		this.radio = radio;
		this.trackItem = trackItem;
	}
}
