/*
 * Copies one track's audio into a public sound folder, registers the copy in MediaStore and makes
 * it a system default sound, reporting the outcome by local broadcast. onHandleIntent reads the
 * extras and calls setSound, turning its returned message or any IOException into the ERROR
 * broadcast. setSound picks the folder from the sound type, opens the source and copies it. It
 * then replaces any earlier MediaStore row for the file and hands the new row's uri to
 * RingtoneManager.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4). The asset,
 * the downloaded file, or else what the track's URL serves is copied to the shared Ringtones,
 * Notifications or Alarms folder and added to MediaStore, whose entry goes to RingtoneManager.
 * Sends RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every action and extra name this service reads or sends.
	 */
	private static final String PREFIX = "net.quatalor.shariah.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no extras to act on, so nothing is broadcast.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// 0 matches no sound type, so a missing extra ends in the unknown-type error.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		String error;
		try {
			error = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
		} catch (IOException e) {
			e.printStackTrace();
			// The exception's message goes into the user-visible error text.
			error = getString(R.string.ringtone_error_failed, e.getMessage());
		}
		Intent result = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is sent in both outcomes, so a receiver knows which sound the result is for.
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		if (error != null) {
			result.putExtra(PREFIX + "ERROR_MESSAGE", error);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Returns the reason it failed, or null once the sound is set.
	 */
	private String setSound(AudioItem item, String folder, int type) throws IOException {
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
				return getString(R.string.ringtone_error_failed, "type " + type);
		}
		if (item == null) {
			return getString(R.string.ringtone_error_failed, "no track");
		}
		// Live streams are refused before any copy starts.
		if (item.type.isLiveStream()) {
			return getString(R.string.ringtone_error_live_stream);
		}
		InputStream in;
		String name;
		if (item.isAsset()) {
			name = item.uri;
			in = getAssets().open(folder == null || folder.length() == 0 ? name : folder + "/" + name);
		} else {
			String path = AudioService.getCachedFile(item);
			name = Uri.parse(item.uri).getLastPathSegment();
			in = path != null ? new FileInputStream(path) : new URL(item.uri).openStream();
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// Only the last name part is kept, e.g. "sub/a.wav" becomes "a.wav", so the file lands
		// directly in the folder. An existing file with that name is overwritten.
		File file = new File(dir, new File(name).getName());
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
		} finally {
			// The source is closed whether or not the copy succeeded.
			in.close();
		}
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		// Exactly one of the three flags is true, matching the type chosen above.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// A file set before keeps one entry: the old one goes.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		Uri entry = resolver.insert(table, values);
		// insert returns null when no row was created, which is reported as an IOException.
		if (entry == null) {
			throw new IOException("MediaStore refused " + file);
		}
		// Reached only after the copy and the MediaStore insert both succeeded.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
		return null;
	}
}
