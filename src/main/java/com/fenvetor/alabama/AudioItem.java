/*
 * Holds one track's address, titles and tags plus its Type. From the uri and Type it decides what
 * the player and cache may do with the track: play it as an asset, download it or share it. For
 * the player, identity is uri plus title, not object identity, and the item travels between
 * screens and the service as a Parcelable.
 */
package com.fenvetor.alabama;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a file on a server or an asset of the app.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of track, named in the playlist's track types array by its code.
	 */
	public enum Type
	{
		FILE("file"), ASSET("asset"), STREAM("stream"), PLAYLIST("playlist");

		public final String code;

		Type(String code)
		{
			this.code = code;
		}

		public boolean isLiveStream()
		{
			// Both streamed kinds count as live; FILE and ASSET are played as finite tracks.
			return this == STREAM || this == PLAYLIST;
		}

		/**
		 * Reads a code of the track types array; an unknown or missing code is a file.
		 */
		public static Type fromCode(String code)
		{
			// The code is trimmed and compared ignoring case, so " Stream " gives STREAM, while
			// "mp3" or null falls through to FILE.
			for(Type t : values()) {
				if(t.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
					return t;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String author;
	public String composer;
	public String albumArtist;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		// The constructor never leaves type null, so writeToParcel can call name() on it.
		this.type = type == null ? Type.FILE : type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Two items are the same track when both are null or they have the same uri and title.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		if(a == null || b == null) {
			// Null only matches null; a null and a real item are never the same.
			return a == b;
		}
		return a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	/**
	 * Whether the item already carries these tags.
	 */
	public boolean matches(String title, String album, String artist, String year)
	{
		return equal(this.title, title) && equal(this.album, album) && equal(this.artist, artist) && equal(this.year, year);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * A file on a web server, which the cache can download.
	 */
	public boolean isDownloadable()
	{
		// Only a FILE qualifies, so a STREAM with an https uri is remote but not downloadable.
		return type == Type.FILE && isRemote();
	}

	/**
	 * A track on a web server, whose address can be shared.
	 */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public String toString()
	{
		// Falls back to the uri for a null or empty title.
		return title != null && title.length() > 0 ? title : uri;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Only uri, title, description, type, album, artist and year are written, so author,
		// composer and albumArtist come back null from a parcel; createFromParcel reads in this
		// same order, so the two must change together.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
