/*
 * Removes dialog 3 from Audio103518 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class AudioPlayerInfoErrorRunnable implements Runnable {
	final Audio103518 activity;

	AudioPlayerInfoErrorRunnable(Audio103518 audioPlayer) {
		this.activity = audioPlayer;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
