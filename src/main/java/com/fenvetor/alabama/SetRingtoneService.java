/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent calls
 * saveAsSound, which names the copy, builds the media store row and then either inserts the row
 * and streams into it (Android 10 on) or writes the file and inserts it afterwards. openTrack
 * supplies the source stream and copy drains it into the target, closing both. The answer switches
 * from ERROR to RINGTONE_SET only when saving and setting the default both succeed.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager type).
 * The track (AUDIO_ITEM) is an asset, under AUDIO_FOLDER when that is not empty, or a file on a
 * server. It is copied into the public Ringtones, Notifications or Alarms folder, entered into the
 * media store as that kind of sound and set as the default. The answer is the local broadcast
 * RINGTONE_SET or ERROR with the request's extras.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra key and both answer actions start with this, so a sender must use full names
	 * such as PREFIX + "AUDIO_ITEM".
	 */
	private static final String PREFIX = "com.fenvetor.alabama.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless both steps below finish; each caught exception leaves it so, and the
		// broadcast still goes out.
		String result = "ERROR";
		try {
			Uri uri = saveAsSound(item, folder, type);
			// Runs after saveAsSound, so when this throws SecurityException the copy and its media
			// store row remain.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(SecurityException e) {
			// Setting the default sound needs the WRITE_SETTINGS permission.
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			// The media store refuses a file whose type it does not take for a sound.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the public folder of its kind of sound and enters it into the media
	 * store; returns its media store uri. From Android 10 on the media store makes the file and
	 * hands out a stream to it; before, the file is written directly and then entered by path,
	 * replacing an earlier entry of the same path.
	 */
	private Uri saveAsSound(AudioItem item, String folder, int type) throws IOException
	{
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		int end = name.indexOf('?');
		if(end >= 0) {
			name = name.substring(0, end);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.toString());
		// Guessed from the extension; null for an extension the guess does not know.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For each of the three RingtoneManager types exactly one of these three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
			Uri uri = resolver.insert(table, values);
			if(uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			try {
				// If the copy fails, the row just inserted is deleted so no empty entry remains,
				// and the exception goes on to onHandleIntent.
				copy(openTrack(item, folder), resolver.openOutputStream(uri));
			}
			catch(IOException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
			return uri;
		}
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		// The result is ignored; a folder that cannot be made shows up as an IOException from the
		// FileOutputStream below.
		directory.mkdirs();
		File file = new File(directory, name);
		copy(openTrack(item, folder), new FileOutputStream(file));
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		// Removing earlier rows for this path first keeps one entry per file when the same track
		// is set again.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(table, values);
		if(uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	/**
	 * Example: folder "audio" and uri "song.mp3" open the asset "audio/song.mp3"; a null or empty
	 * folder opens "song.mp3". A non-asset uri is fetched with a 15 s connect and 30 s read limit.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if(item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		return connection.getInputStream();
	}

	/**
	 * Owns both streams: try-with-resources closes them even when a read or write throws, so
	 * callers pass fresh streams.
	 */
	private static void copy(InputStream input, OutputStream output) throws IOException
	{
		try(InputStream in = input; OutputStream out = output) {
			byte[] buffer = new byte[16384];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}

	private static String getDirectoryType(int type)
	{
		// Any value other than notification or alarm, including TYPE_RINGTONE, maps to the
		// Ringtones folder.
		switch(type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
