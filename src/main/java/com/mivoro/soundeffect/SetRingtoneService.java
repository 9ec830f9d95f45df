/*
 * Runs as an IntentService, so each request is handled on a worker thread, one at a time.
 * onHandleIntent reads the item, the asset folder and the ringtone type from the extras. saveSound
 * then copies the sound and returns its media store Uri, which becomes the default sound for that
 * type. Any exception along the way, including a missing item extra, produces the ERROR broadcast
 * instead of a crash.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one item's sound into the shared folder for its ringtone type, registers the copy with
 * the media store and makes it the default sound of that type. The screens have already refused
 * live streams, ringtones on devices without telephony and missing external storage. The outcome
 * is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER");
		// Defaults to TYPE_RINGTONE when the extra is absent; saveSound files any type other than
		// notification or alarm under the ringtones folder.
		int type = intent.getIntExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String action = "com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET";
		try {
			Uri uri = saveSound(item, folder, type);
			// A failure here, for example when the app may not write system settings, is caught
			// too and reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			action = "com.mivoro.soundeffect.SetRingtoneService.ERROR";
		}
		Intent result = new Intent(action);
		// An intent's categories must all appear in a receiver's filter, so listeners must include
		// CATEGORY_DEFAULT to get this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * A bundled item comes from the asset folder, any other from the file the audio cache
	 * downloads it to. The copy keeps the item's file name. From Android 10 the media store
	 * creates the file in the shared folder itself; before that the file is written there and
	 * then registered by its path.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			String path = item.getUrl();
			// A null or empty folder means the url is a path from the asset root; otherwise a
			// folder sounds and a url bell.ogg open sounds/bell.ogg.
			if (folder != null && folder.length() > 0) {
				path = folder + "/" + path;
			}
			in = getAssets().open(path);
		} else {
			in = new FileInputStream(new AudioCacheMap().getDownloadPath(item.getUrl()));
		}
		// Picks the shared folder by type: notification and alarm get their own folders, and
		// everything else goes to ringtones.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		// Keeps only the last path segment, so a url ending in a/b/bell.mp3 gives bell.mp3, which
		// also supplies the extension for the mime type.
		String name = new File(item.getUrl()).getName();
		String title = item.getTitle();
		ContentValues values = new ContentValues();
		// A null or empty item title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
		// getMimeTypeFromExtension returns null for an unknown extension, which leaves the column
		// null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name)));
		// Exactly one of the three flags is true for a known type, and IS_MUSIC is always false,
		// so the sound is not listed as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = null;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = getContentResolver().openOutputStream(uri);
		} else {
			// The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
			// below throws and the request ends as ERROR.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
		}
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
		// Before Android 10 the row is inserted only after the bytes are written, using the DATA
		// path set above; from Android 10 the uri already exists from the earlier insert.
		if (uri == null) {
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}
}
