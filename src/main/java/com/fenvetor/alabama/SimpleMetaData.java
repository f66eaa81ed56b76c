/*
 * An immutable set of four tags, made from a UrlInfo by of, that counts as ok when any tag is
 * present.
 */
package com.fenvetor.alabama;

/**
 * The tags of a file as a track info task read them; a tag the file does not carry is "".
 */
class SimpleMetaData extends MetaData
{
	private final String title;
	private final String album;
	private final String artist;
	private final String year;

	SimpleMetaData(String title, String album, String artist, String year)
	{
		// Nulls become "" so ok and the getters never meet null.
		this.title = title == null ? "" : title;
		this.album = album == null ? "" : album;
		this.artist = artist == null ? "" : artist;
		this.year = year == null ? "" : year;
	}

	/**
	 * The tags of a read file, or null when it could not be read.
	 */
	static SimpleMetaData of(UrlInfo info)
	{
		// The file's title tag (extraTitle) becomes the title.
		return info == null ? null : new SimpleMetaData(info.extraTitle, info.album, info.artist, info.year);
	}

	@Override
	public boolean ok()
	{
		// All four empty gives false.
		return title.length() > 0 || album.length() > 0 || artist.length() > 0 || year.length() > 0;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getYear()
	{
		return year;
	}
}
