/*
 * Runs on the IntentService worker thread. It flattens the map into a Parcel with writeToParcel,
 * writes the marshalled bytes to the file, and broadcasts the outcome with the file name, so
 * AudioCacheLoader can later read the same bytes back.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED, or ERROR when
 * the map or name is missing or writing fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivoro.soundeffect.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivoro.soundeffect.extra.AUDIO_CACHE");
		// ERROR stands unless the write completes, so a missing map, an empty name and an
		// IOException all report ERROR.
		String action = "com.mivoro.soundeffect.AudioCacheSaver.broadcast.ERROR";
		if (cache != null && filename != null && filename.length() > 0) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any earlier contents of the file rather than appending to
				// them.
				FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				action = "com.mivoro.soundeffect.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent result = new Intent();
		result.setAction(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivoro.soundeffect.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
