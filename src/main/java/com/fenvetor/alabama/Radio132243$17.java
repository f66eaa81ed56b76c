/*
 * Runnable that shows track info for an AudioItem without any lookup result. It removes dialog 3,
 * takes the title and description from the item, sets artist, album, year and shoutcast to empty
 * strings, and shows dialog 2.
 */
package com.fenvetor.alabama;

final class Radio132243$17 implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.updateTrackInfoTrackURI();
		radio.setTrackDescriptionView();

		radio.trackTitle = trackItem.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = trackItem.description;

		radio.updateTrackInfoURLs();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	final Radio132243 radio;
	private final AudioItem trackItem;

	Radio132243$17(Radio132243 radio, AudioItem trackItem)
	{
		this.radio = radio;
		this.trackItem = trackItem;
	}
}
