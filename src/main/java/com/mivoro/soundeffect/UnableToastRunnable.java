package com.mivoro.soundeffect;

import android.widget.Toast;

/**
 * Runnable shown to display "Unable to get track info" toast.
 */
final class UnableToastRunnable implements Runnable {
	final Audio103508 audio;
	
	UnableToastRunnable(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
