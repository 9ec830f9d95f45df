/*
 * Runnable for a failed track info lookup: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class Audio103516TrackInfoFailureTask implements Runnable {
	final Audio103516 audio;

	Audio103516TrackInfoFailureTask(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
