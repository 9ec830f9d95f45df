/*
 * Removes dialog 3 from Audio103520 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class AudioPlaylistInfoErrorRunnable implements Runnable {
	final Audio103520 activity;

	AudioPlaylistInfoErrorRunnable(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
