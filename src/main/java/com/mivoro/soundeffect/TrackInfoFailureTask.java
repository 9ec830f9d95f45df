/*
 * On a failed track info lookup, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio103515 audio;

	TrackInfoFailureTask(Audio103515 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
