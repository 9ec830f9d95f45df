/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlayerCancelListener implements DialogInterface.OnCancelListener {
	final Audio103518 activity;

	AudioPlayerCancelListener(Audio103518 audioPlayer) {
		this.activity = audioPlayer;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.activity.showingTrackInfo = false;
	}
}
