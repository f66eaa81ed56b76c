/*
 * Keeps per-track cache records keyed by uri in an insertion-ordered map, and every read and write
 * of it goes through the map's own lock. Status changes are reported to statusListener. A file
 * path that gets replaced, by setPath or by merge, is deleted in a FileDeleteTask, and the outcome
 * goes to deleteListener. writeTo and readFrom turn the whole map into JSON and back through
 * AtomicFile, while createFilePath and getDirectory decide where downloads land.
 */
package com.fenvetor.alabama;

import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per track uri. The screens change it from
 * background tasks while the services read and write it, so every access is synchronized. It is
 * stored as a JSON object keyed by uri (see writeTo and readFrom).
 */
public class AudioCacheMap
{
	/**
	 * Told when the map has deleted a cached file that no entry uses any more.
	 */
	public interface MapDeleteListener
	{
		void onFileDeleted(String filename, String path, boolean success);
	}

	/** A map that is never current; AudioCacheService replaces it before attaching listeners. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final String DIRECTORY = "Android/data/com.fenvetor.alabama/files/audio";

	/**
	 * LinkedHashMap keeps insertion order, so writeTo and merge walk entries in the order they
	 * were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Both listener fields are read when an event happens, so a listener set later still gets the
	 * next event.
	 */
	public StatusListener statusListener;
	public MapDeleteListener deleteListener;

	public AudioCacheMap(MapDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The uri's entry, or the shared empty entry when it has none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A stored entry is returned itself, not a copy.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * Whether the uri has an entry with a file path, that is, a file in the cache or on its way.
	 */
	public synchronized boolean hasEntry(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.filePath.length() > 0;
	}

	/**
	 * The cached file of a uri, or empty when it has none. The screens also pass a path read from
	 * an entry; a string that is not a uri of this map is returned as it is.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.filePath : key;
	}

	/**
	 * The path a download of the uri is saved to: its last path segment, made safe as a file name
	 * and prefixed with the uri's hash so that equal names from different places stay apart.
	 */
	public String createFilePath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if(end >= 0) {
			name = name.substring(0, end);
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// toHexString treats a negative hash as unsigned, so the prefix has only hex digits and no
		// minus sign.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * The cache directory, on external storage under the app's own folder.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Sets the state, adding an entry for a new uri, and tells the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheState status)
	{
		StatusListener listener;
		// The listener is read under the lock but called outside it, so a slow listener does not
		// keep other threads off the map.
		synchronized(this) {
			itemFor(key).state = status;
			listener = statusListener;
		}
		if(listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}

	public synchronized void setCached(String key, boolean cached)
	{
		itemFor(key).cached = cached;
	}

	/**
	 * Records the uri's file. A different file recorded before is deleted, as nothing uses it
	 * any more.
	 */
	public synchronized void setPath(String key, String path)
	{
		CacheItem item = itemFor(key);
		// The old path must be read before it is overwritten, which is why the delete check comes
		// first.
		deleteReplacedFile(key, item.filePath, path);
		item.filePath = path;
	}

	/**
	 * Takes in the entries of the map this one replaces, which are the more recent: they win,
	 * except that an entry of the other map without a file only passes on its state, so a file
	 * recorded here is not forgotten.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map is copied under its own lock and released before this one is locked, so
		// the two locks are never held together and two maps merging into each other cannot
		// deadlock.
		synchronized(other) {
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : others.entrySet()) {
				String key = entry.getKey();
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(key);
				// Example: if this map holds "/a.mp3" and the other holds no path, "/a.mp3" stays
				// and takes their state; if the other holds "/b.mp3", "/a.mp3" is queued for
				// deletion and their entry object is put here, shared with the other map rather
				// than copied.
				if(mine == null || theirs.filePath.length() > 0) {
					if(mine != null) {
						deleteReplacedFile(key, mine.filePath, theirs.filePath);
					}
					items.put(key, theirs);
				}
				else {
					mine.state = theirs.state;
				}
			}
		}
	}

	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void deleteReplacedFile(final String key, final String oldPath, String newPath)
	{
		// Nothing is deleted for an empty old path, an unchanged path or a file already gone.
		if(oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onDeleted(boolean success)
				{
					// The listener is read when the delete finishes, not when it was queued, and
					// it gets the uri as its first argument.
					MapDeleteListener listener = deleteListener;
					if(listener != null) {
						listener.onFileDeleted(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * Writes the map as {"uri": {"state": "DOWNLOADED", "cached": true, "filePath": "…",
	 * "progress": 0}, …}, replacing the file only once the whole map is written.
	 */
	public void writeTo(File file) throws IOException
	{
		JSONObject json = new JSONObject();
		try {
			// The JSON is built under the lock for a consistent snapshot; the slower file write
			// happens after the lock is released.
			synchronized(this) {
				for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					JSONObject o = new JSONObject();
					o.put("state", item.state.name());
					o.put("cached", item.cached);
					o.put("filePath", item.filePath);
					o.put("progress", item.progress);
					json.put(entry.getKey(), o);
				}
			}
		}
		catch(JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle one kind of failure.
			throw new IOException(e);
		}
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(json.toString().getBytes("UTF-8"));
			atomicFile.finishWrite(out);
		}
		catch(IOException e) {
			// failWrite drops the partly written data and leaves the earlier file in place.
			atomicFile.failWrite(out);
			throw e;
		}
	}

	/**
	 * Reads a map written by writeTo; it has no listeners yet.
	 */
	public static AudioCacheMap readFrom(File file) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// Reading through AtomicFile also picks up a backup left by an interrupted write.
			JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
			Iterator<String> keys = json.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				// An entry missing any of the four fields raises JSONException, which fails the
				// whole read as IOException.
				JSONObject o = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.cached = o.getBoolean("cached");
				item.filePath = o.getString("filePath");
				item.progress = o.getInt("progress");
				map.items.put(key, item);
			}
		}
		catch(JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
