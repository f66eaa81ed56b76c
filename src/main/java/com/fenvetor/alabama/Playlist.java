/*
 * Keeps a list of AudioItem with a cursor, currentIndex, that next and previous move according to
 * the shuffle and repeat modes. A cursor of -1 means no current item, and every index goes through
 * isValidIndex. PlaylistExpander builds a playlist from string arrays, fetching and parsing .pls
 * or .m3u station playlists over HTTP, and build copies the result into a plain Playlist by
 * reflection. PlaylistLoader writes some fields and the items as JSON to a private app file and
 * reads them back into a new Playlist. Callers change the public fields in place, and no method
 * synchronizes.
 */
package com.fenvetor.alabama;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's playlist: its items, the current one, and how it repeats and shuffles.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Why the playlist moves on: the user asked, or the current track came to its end.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * One Random is shared by all playlists, and only next uses it, in shuffle mode.
	 */
	private static final Random random = new Random();

	public String id;
	public String title;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	/** Where the playlist's files lie: its asset folder, or its path in the app's storage. */
	public String folder;
	public String path;
	public String ownerClassName;
	/** A copy of the player's state, so that rows can show playing or paused; Stopped while no player holds it. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Descriptive fields, kept as given and handed on by the playlist managers.
	public String description, author, category, genre, image, artwork, imageUrl, info, annotation,
			creator, baseUrl, language, sortOrder, artworkUrl, basePath, details, settings, link,
			metadata, website, version, updated, type, url, subtitle, theme, subDir, sourceUri,
			sourceFolder, shuffled, shuffleEnabled, secondOption, rootPath, rootDir, reverb,
			retryCount, referenceTime, referenceFile, referenceDate, playlistType, modified,
			minBufferPercent, mimeType, mediaType, maxAgeDays, loaderClassName, lastModified,
			imageName, fourthOption, firstOption, extras, extension, equalizer, descriptions,
			created, cacheDir, bufferMillis, bgUrl, bassBoost, artUrl, appVersionName,
			allowPlaybackAfterBuffering, trackTypes, trackSuffix, trackPrefix, titles, thirdOption,
			virtualizer, files, notes, album, artist, options, titleUrl, fileUrl, descriptionUrl, baseDir;

	/**
	 * Every setter keeps this at -1 or a valid index while items stays unchanged. If items shrinks
	 * afterwards, it may point past the end, and getItem then returns null.
	 */
	private int currentIndex = -1;

	/**
	 * True when one of the tracks is a station playlist (.pls or .m3u), which a playlist manager
	 * has to fetch and expand into its streams.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		// The two arrays are matched by position. A file with no type at its position is judged by
		// its name alone.
		String[] types = context.getResources().getStringArray(typesArrayId);
		String[] files = context.getResources().getStringArray(filesArrayId);
		for(int i = 0; i < files.length; i++) {
			if(isStationPlaylist(files[i], i < types.length ? types[i] : null)) {
				return true;
			}
		}
		return false;
	}

	static boolean isStationPlaylist(String file, String type)
	{
		String path = file == null ? "" : file.toLowerCase().split("[?#]")[0];
		// An explicit PLAYLIST type wins even when the name has another extension.
		return AudioItem.Type.fromCode(type) == AudioItem.Type.PLAYLIST || path.endsWith(".pls") || path.endsWith(".m3u");
	}

	/**
	 * Called before the service's and the screen's playlists are compared; a playlist holds no
	 * state shared between instances, so there is nothing to bring up to date.
	 */
	public static void checkState()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * Whether the row at index can be played: every item of the list can.
	 */
	public boolean isPlayable(int index)
	{
		return isValidIndex(index);
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An out-of-range index, such as 5 in a list of 3, clears the current item instead of
		// being stored.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps a caller's "not found" result of -1 from matching when nothing is
		// current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++) {
			// Items are compared with AudioItem.areSame, not equals, and the first match wins.
			if(AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		return indexOfUri(uri);
	}

	public int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if(uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next item, by the shuffle and repeat modes. A track that ends on its own is
	 * played again in ONE_TRACK mode. Returns false, leaving no current item, past the end of a
	 * list that does not repeat.
	 */
	public boolean next(AdvanceReason reason)
	{
		if(items.isEmpty()) {
			return false;
		}
		// This check comes before shuffle, so a finished track in ONE_TRACK mode repeats even when
		// shuffling, while a manual skip falls through and moves on.
		if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Indexes are redrawn until one differs from the current one, so the same track never
		// plays twice in a row. With a single item the branch is skipped, since that loop could
		// never end.
		if(shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			int index;
			do {
				index = random.nextInt(items.size());
			} while(index == currentIndex);
			currentIndex = index;
			return true;
		}
		// From -1 this goes to 0, so next on a fresh playlist starts at the first item.
		if(currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// A manual skip off the last item always wraps to the first, even with repeat OFF. Only a
		// track completing on its own ends the list.
		if(repeatMode != RepeatMode.OFF || reason == AdvanceReason.MANUAL) {
			currentIndex = 0;
			return true;
		}
		currentIndex = -1;
		return false;
	}

	/**
	 * Moves to the previous item, wrapping from the first to the last.
	 */
	public boolean previous()
	{
		if(items.isEmpty()) {
			return false;
		}
		// From -1, meaning nothing is current, or from 0, this wraps to the last item.
		currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
		return true;
	}

	/**
	 * The same playlist, perhaps another copy of it: the ids are equal.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		// Two playlists with null ids never count as the same, not even a playlist compared with
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * This very playlist, or one with the same id and the same items.
	 */
	public boolean matches(Object other)
	{
		if(other == this) {
			return true;
		}
		if(!(other instanceof Playlist) || !isSamePlaylist((Playlist)other)) {
			return false;
		}
		Playlist p = (Playlist)other;
		// Both must have the same length and pairwise matching items in the same order, so a
		// reordered copy does not match.
		if(p.items.size() != items.size()) {
			return false;
		}
		for(int i = 0; i < items.size(); i++) {
			if(!AudioItem.areSame(items.get(i), p.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from the four string arrays of a station: files, titles, descriptions
	 * and track types. On a playlist manager's thread, a station entry that is a .pls or .m3u
	 * playlist is fetched and replaced by the streams it lists.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/**
		 * These flags are volatile so that a cancel from another thread is seen by the loops in
		 * expand and fetchStreams while they run.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean pending = true;

		/**
		 * Leaves id and title null, so build falls back to path for the id.
		 */
		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Takes the arrays as they stand, without fetching any station playlist.
		 */
		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			for(int i = 0; i < files.length; i++) {
				// Missing titles, descriptions or types become empty strings through at, so the
				// files array alone sets the number of items.
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromCode(at(types, i))));
			}
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// pending turns false for good on the first expand. running is cleared in finally,
			// even if a fetch throws something other than IOException.
			pending = false;
			running = true;
			try {
				// A cancel stops the loop before the next file, and the items already added stay.
				for(int i = 0; i < files.length && !cancelled; i++) {
					String type = at(types, i);
					if(isStationPlaylist(files[i], type)) {
						try {
							// The station's entry is replaced by every stream it lists, in order,
							// and an empty station playlist adds nothing.
							items.addAll(fetchStreams(files[i], at(titles, i), at(descriptions, i)));
						}
						catch(IOException ex) {
							// A station that cannot be fetched is skipped, and the rest still
							// load.
							ex.printStackTrace();
						}
					}
					else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromCode(type)));
					}
				}
			}
			finally {
				running = false;
			}
			return this;
		}

		private static String at(String[] values, int index)
		{
			// A null or too-short array yields "" rather than null or an exception.
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * Reads a .pls (FileN= / TitleN=) or .m3u (#EXTINF title, then its url) playlist.
		 */
		private List<AudioItem> fetchStreams(String url, String title, String description) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			List<String> files = new ArrayList<String>();
			List<String> titles = new ArrayList<String>();
			try {
				// The response is decoded as UTF-8, whatever charset the server declares.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String extInfTitle = null;
				String line;
				// Cancellation is checked between lines, and the lines parsed so far are still
				// turned into streams.
				while((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					String lower = line.toLowerCase();
					if(lower.startsWith("file") && line.indexOf('=') > 0) {
						files.add(line.substring(line.indexOf('=') + 1).trim());
						titles.add(null);
					}
					else if(lower.startsWith("title") && line.indexOf('=') > 0 && !titles.isEmpty()) {
						// A Title line names the latest File entry, whatever its number. For
						// "File1=a", "File2=b", "Title1=x", the title x goes to b, not a.
						titles.set(titles.size() - 1, line.substring(line.indexOf('=') + 1).trim());
					}
					else if(lower.startsWith("#extinf:")) {
						// "#EXTINF:-1,Jazz FM" keeps "Jazz FM" for the next url line, and a line
						// with no comma clears the title.
						extInfTitle = line.indexOf(',') > 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					}
					else if(line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& (line.indexOf('=') < 0 || !line.substring(0, line.indexOf('=')).matches("\\w+"))) {
						files.add(line);
						titles.add(extInfTitle);
						extInfTitle = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
			List<AudioItem> streams = new ArrayList<AudioItem>();
			for(int i = 0; i < files.size(); i++) {
				// A stream with no title of its own, or an empty one, takes the station's title.
				String streamTitle = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
				// Every parsed entry becomes a STREAM, even one that points to a file.
				streams.add(new AudioItem(files.get(i), streamTitle, description, AudioItem.Type.STREAM));
			}
			return streams;
		}

		public void cancel()
		{
			// Only the flag is set, and expand and fetchStreams see it at their next check. A
			// network read that is blocked still runs until its 10 s timeout.
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/**
		 * True until an expand starts.
		 */
		public boolean isPending()
		{
			return pending;
		}

		/**
		 * A new playlist with this one's fields and items. Its id is the id given, or else the
		 * path in the app's storage.
		 */
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			// getDeclaredFields covers only Playlist itself, so every instance field of Playlist
			// is copied, private currentIndex included, but the expander's own flags are not.
			for(Field field : Playlist.class.getDeclaredFields()) {
				if(!Modifier.isStatic(field.getModifiers())) {
					try {
						field.setAccessible(true);
						// This is a shallow copy: strings and the items list are shared until the
						// next line replaces the list.
						field.set(playlist, field.get(this));
					}
					catch(IllegalAccessException ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
			// The new list holds the same AudioItem objects. Adding or removing items on one side
			// leaves the other list alone, but changes to an item show in both.
			playlist.items = new ArrayList<AudioItem>(items);
			if(playlist.id == null) {
				// With neither id nor path set, the id stays null, and isSamePlaylist never
				// matches such a playlist.
				playlist.id = path;
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON in a file of the app, and reads it back with the time it was
	 * saved.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * This field is volatile so that a CANCELLED set from another thread is seen by the read
		 * loop in load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; throws FileNotFoundException when it does not exist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// The file is opened before the state changes, so a missing file throws at once and
			// leaves the state as it was.
			InputStream in = context.openFileInput(filename);
			state = LoaderState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Reading stops early if the state is set to CANCELLED meanwhile. The partial
				// bytes are then dropped, and json keeps any earlier value.
				while((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, n);
				}
				if(state == LoaderState.CANCELLED) {
					return;
				}
				// The bytes are decoded as UTF-8, matching save.
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when timestamp is missing, which sets FAILED and is
				// rethrown as an IOException.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			}
			catch(JSONException ex) {
				state = LoaderState.FAILED;
				throw new IOException(ex);
			}
			finally {
				in.close();
			}
		}

		/**
		 * The playlist read by load, or null when nothing was read.
		 */
		public Playlist getPlaylist(Context context)
		{
			// Only a load that parsed the file sets json, so before that, or after a first load
			// that was cancelled, this returns null.
			if(json == null) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			// valueOf throws IllegalArgumentException for a name that is not a constant, so an
			// unknown saved mode fails here instead of falling back to the default.
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray array = json.optJSONArray("items");
			for(int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// An item saved without a type becomes FILE.
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.Type.valueOf(o.optString("type", "FILE")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			// The index is set last because setCurrentIndex checks it against items, and a saved
			// index out of range becomes -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			OutputStream out = null;
			try {
				JSONObject o = new JSONObject();
				// This records the time of this save, and load reads it back as timestamp.
				o.put("timestamp", System.currentTimeMillis());
				// Only these fields and the items are written. The other descriptive fields, along
				// with path, source and playbackState, are not kept.
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject i = new JSONObject();
					i.put("uri", item.uri);
					i.put("title", item.title);
					i.put("description", item.description);
					i.put("type", item.type.name());
					// org.json's put with a null value removes the key, so a null album, artist or
					// year is simply absent and reads back as null through optString's fallback.
					i.put("album", item.album);
					i.put("artist", item.artist);
					i.put("year", item.year);
					array.put(i);
				}
				o.put("items", array);
				// The file is opened only after the JSON is built, so a JSONException leaves the
				// existing file untouched. MODE_PRIVATE replaces the file's contents rather than
				// appending.
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out.write(o.toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			}
			catch(JSONException ex) {
				state = LoaderState.FAILED;
				throw new IOException(ex);
			}
			finally {
				if(out != null) {
					out.close();
				}
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}
}
