/*
 * Instances come only from parse, which splits the status page into fields, or from the one shared
 * empty instance, and ok tells the two apart by identity.
 */
package com.fenvetor.alabama;

/**
 * The status of a SHOUTCAST v1 server, read from its /7.html page. The page holds one line,
 * "<html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>",
 * and each field maps onto one member here. The song title is the last field and may itself
 * contain commas.
 */
public class ShoutcastInfo extends MetaData
{
	/**
	 * All zeros and an empty title; a parsed status with the same values is still a different
	 * object and counts as ok.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * STREAMSTATUS: 1 while the source is connected (online), 0 otherwise.
	 */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/**
	 * Bit rate of the stream in kbit/s.
	 */
	public final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The shared instance that stands for "no stream info"; callers compare with it by identity.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Reads the status line out of a /7.html page. Throws IllegalArgumentException (a
	 * NumberFormatException for a non-number field) when the page is not such a line.
	 */
	public static ShoutcastInfo parse(String page)
	{
		// Strips every tag: "<html><body>3,1,5,32,3,128,Artist - Song, Live</body></html>" becomes
		// "3,1,5,32,3,128,Artist - Song, Live".
		String line = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps later commas in the title, so fields[6] is "Artist - Song, Live";
		// fewer than seven fields means the page is not a status line.
		String[] fields = line.split(",", 7);
		if(fields.length < 7) {
			throw new IllegalArgumentException("Not a SHOUTCAST status line: " + line);
		}
		// Each number is trimmed first, so spaces after the commas are accepted.
		return new ShoutcastInfo(
				Integer.parseInt(fields[0].trim()),
				Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()),
				fields[6].trim());
	}

	/**
	 * The title the server is playing now; "" when it sends none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * The text that describes what the stream carries. The status line has no field besides the
	 * song title for that, so this is the song title.
	 */
	public String getDescription()
	{
		return songTitle;
	}

	/**
	 * A parsed status has something to show; the empty sentinel has not.
	 */
	@Override
	public boolean ok()
	{
		// Compares by identity, not by content.
		return this != EMPTY;
	}
}
