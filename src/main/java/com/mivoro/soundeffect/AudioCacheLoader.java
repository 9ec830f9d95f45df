/*
 * Runs on the IntentService worker thread. It reads the whole file into memory and rebuilds the
 * map through AudioCacheMap.CREATOR. It then broadcasts the result with the file name echoed, so a
 * receiver can tell which load finished.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app-private file FILENAME and broadcasts LOADED with it as AUDIO_CACHE.
 * A file that does not exist yet loads as an empty map; a file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
		Intent result = new Intent();
		// The result starts as ERROR and becomes LOADED only once a map exists, so an empty name,
		// a read failure and a bad parcel all broadcast ERROR.
		result.setAction("com.mivoro.soundeffect.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
		if (filename != null && filename.length() > 0) {
			AudioCacheMap cache = null;
			try {
				FileInputStream in = openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				Parcel parcel = Parcel.obtain();
				try {
					byte[] data = bytes.toByteArray();
					parcel.unmarshall(data, 0, data.length);
					// unmarshall leaves the read position at the end, so reading can only start
					// after rewinding to 0.
					parcel.setDataPosition(0);
					cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
				} finally {
					parcel.recycle();
				}
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (cache != null) {
				result.setAction("com.mivoro.soundeffect.AudioCacheLoader.broadcast.LOADED");
				result.putExtra("com.mivoro.soundeffect.extra.AUDIO_CACHE", cache);
			}
		}
		sendBroadcast(result);
	}
}
