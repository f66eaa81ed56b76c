/*
 * A plain holder of tags plus the listener shapes tasks report through. TrackInfoListener's
 * defaults chain from the TrackInfo form to the four strings to the url-and-status form, so a
 * screen overriding any one level gets the call and the levels below it are not reached.
 */
package com.fenvetor.alabama;

/**
 * The tags of a file or asset, as a TrackInfoCallback gets them. A field is null when the file
 * does not carry that tag; title is "" then.
 */
public class TrackInfo
{
	/**
	 * Gets the tags read by AssetInfoTask or UrlInfoTask (null when they could not be read), or
	 * hears that the task was cancelled.
	 */
	public interface TrackInfoHandler
	{
		void onComplete(TrackInfo info);

		void onCancel();
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String song;

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}

	/**
	 * The tags read into a UrlInfo; null stays null (the file could not be read).
	 */
	static TrackInfo of(UrlInfo info)
	{
		if(info == null) {
			return null;
		}
		TrackInfo trackInfo = new TrackInfo();
		trackInfo.title = info.extraTitle;
		trackInfo.artist = info.artist;
		trackInfo.album = info.album;
		trackInfo.year = info.year;
		trackInfo.genre = info.genre;
		// title and song both hold the title tag; genre is copied but TrackInfoListener does not
		// pass it on.
		trackInfo.song = info.extraTitle;
		return trackInfo;
	}
}

/**
 * Gets the tags read by AssetInfoTask or UrlInfoTask. A screen implements the form it needs: the
 * task calls the one with the TrackInfo (null when the tags could not be read), which hands on
 * its fields unless it is implemented.
 */
interface TrackInfoListener
{
	/**
	 * Overridden by a screen that wants genre or the whole object; otherwise it splits the fields.
	 */
	default void onTrackInfo(TrackInfo info)
	{
		if(info != null) {
			onTrackInfo(info.title, info.album, info.artist, info.year);
		}
		else {
			// A failed read reaches the string form as four nulls.
			onTrackInfo(null, null, null, null);
		}
	}

	default void onTrackInfo(String title, String album, String artist, String year)
	{
		onTrackInfo((String)null, (ShoutcastInfo)null);
	}

	/**
	 * The tags of a file carry no address of their own, and a file has no stream status: both null.
	 */
	default void onTrackInfo(String url, ShoutcastInfo info)
	{
	}
}

/**
 * Gets the tags read by AssetInfoTask or UrlInfoTask as an item (title, artist, album, year; no
 * uri), null when they could not be read. Declared here because TrackInfoResultListener.java holds
 * a helper class of Radio132258.
 */
interface TrackInfoResultListener
{
	void onTrackInfoReady(AudioItem item);
}
