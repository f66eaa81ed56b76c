/*
 * read fills every field from a retriever; each has* flag tells whether the number beside it was
 * found, since 0 is also the unset value.
 */
package com.fenvetor.alabama;

import android.media.MediaMetadataRetriever;
import android.os.Build;

/**
 * The tags and technical data of an audio file or asset, as shown in the track info dialog.
 * Strings are null when the file does not carry that tag; extraTitle is "" then.
 */
public class UrlInfo
{
	/**
	 * The title tag of the file, shown under the playlist title.
	 */
	public String extraTitle = "";
	public String artist;
	public String album;
	public String year;
	public String genre;
	public boolean hasSampleRate;
	/**
	 * Samples per second (Hz).
	 */
	public int sampleRate;
	public boolean hasSampleCount;
	/**
	 * Samples per channel over the whole track, worked out from the duration and the sample rate.
	 */
	public long sampleCount;
	public boolean hasBitRate;
	/**
	 * Bits per second.
	 */
	public int bitRate;

	/**
	 * Reads the info from a retriever whose data source is set.
	 */
	static UrlInfo read(MediaMetadataRetriever retriever)
	{
		UrlInfo info = new UrlInfo();
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if(title != null) {
			// Without a title tag the field keeps its "".
			info.extraTitle = title;
		}
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		String bitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if(bitRate != null) {
			info.hasBitRate = true;
			// A non-numeric value throws NumberFormatException out of read.
			info.bitRate = Integer.parseInt(bitRate);
		}
		// The sample rate key exists from Android 12 (API 31).
		if(Build.VERSION.SDK_INT >= 31) {
			String sampleRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
			if(sampleRate != null) {
				info.hasSampleRate = true;
				info.sampleRate = Integer.parseInt(sampleRate);
			}
		}
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// A count needs both the sample rate, known only from API 31, and the duration.
		if(info.hasSampleRate && duration != null) {
			info.hasSampleCount = true;
			// Example: 180000 ms at 44100 Hz gives 180000 * 44100 / 1000 = 7938000. Multiplying as
			// long first avoids int overflow of the 7.9e9 product and divides only once at the
			// end.
			info.sampleCount = Long.parseLong(duration) * info.sampleRate / 1000;
		}
		return info;
	}
}
