/*
 * Requests run one at a time on the IntentService worker thread. Each reads three extras: the
 * item, the asset folder and the ringtone type. It picks the target directory, derives a file name
 * and copies the sound there. It then replaces the file's MediaStore row, makes that row the
 * default and reads the default back to check it. Every failure path sends exactly one ERROR
 * broadcast and stops. All broadcasts are local to the app.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that makes a playlist track the default ringtone, notification or alarm sound:
 * it copies the track into the matching public folder, adds the copy to MediaStore, makes it the
 * default for its RingtoneManager type, and sends broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.AUDIO_FOLDER");
		// A missing extra gives 0, which matches none of the three RingtoneManager types and ends
		// in the error branch.
		int type = intent.getIntExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_TYPE", 0);

		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				broadcastError("Unknown ringtone type: " + type);
				return;
		}

		// Only asset and remote items can be copied; any other item is rejected before any file is
		// touched.
		if (item == null || item.source == null || !(item.isAsset() || item.isRemote())) {
			broadcastError("No sound file to set");
			return;
		}

		// the copy keeps the name of the source's last path segment
		String name = item.isRemote() ? Uri.parse(item.source).getLastPathSegment()
				: item.source.substring(item.source.lastIndexOf('/') + 1);
		// For example, a remote source whose path ends in "sura.mp3?x=1" gives "sura.mp3", because
		// the query is not part of the path. An asset "sounds/a.mp3" gives "a.mp3". An asset
		// ending in "/" gives an empty name and an error.
		if (TextUtils.isEmpty(name)) {
			broadcastError("No file name in " + item.source);
			return;
		}

		try {
			// The result of mkdirs is not checked. If the directory cannot be made, opening the
			// output file throws an IOException, which is caught below.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// A file with the same name in this directory is overwritten by the copy.
			File file = new File(dir, name);
			copy(item, folder, file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// replace any row left by an earlier copy of the same file
			ContentResolver resolver = getContentResolver();
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Rows are keyed by absolute path, so setting the same track again leaves one row, not
			// duplicates.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri uri = resolver.insert(contentUri, values);
			if (uri == null) {
				broadcastError("Could not add " + name + " to the media store");
				return;
			}

			// the framework silently ignores a uri whose type it cannot read as audio
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// The default is read back and compared with the new row's uri, because
			// setActualDefaultRingtoneUri gives no result to check.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				broadcastError("Could not make " + name + " the default sound");
				return;
			}
			broadcastRingtoneSet(uri);
		}
		catch (IOException exception) {
			broadcastError(exception.toString());
		}
		catch (SecurityException exception) {
			broadcastError(exception.toString());
		}
	}

	/**
	 * An asset opens from the playlist's folder; a remote file is read over HTTP.
	 */
	private void copy(AudioItem item, String folder, File file) throws IOException {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			if (item.isAsset()) {
				in = getAssets().open(TextUtils.isEmpty(folder) ? item.source : folder + "/" + item.source);
			}
			else {
				// The response code is not checked here; for an HTTP error status, getInputStream
				// throws an IOException, which ends the copy.
				connection = (HttpURLConnection) new URL(item.source).openConnection();
				in = connection.getInputStream();
			}

			// The inner finally closes the output even when a read fails. The outer one closes the
			// input and the connection.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String getMimeType(String name) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		return mimeType != null ? mimeType : "audio/*";
	}

	private void broadcastRingtoneSet(Uri uri) {
		Intent intent = new Intent();

		intent.setAction("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_SET");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The uri is the inserted MediaStore row that is now the default for the requested type.
		intent.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.RINGTONE_URI", uri);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent();

		intent.setAction("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenmevia.suraharrahmanmp3.SetRingtoneService.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(intent);
	}
}
