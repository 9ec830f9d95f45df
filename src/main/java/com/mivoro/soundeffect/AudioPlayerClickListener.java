/*
 * Clears showingTrackInfo on Audio103518 whenever any button of the attached dialog is clicked;
 * the button index is ignored.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlayerClickListener implements DialogInterface.OnClickListener {
	final Audio103518 activity;

	AudioPlayerClickListener(Audio103518 audioPlayer) {
		this.activity = audioPlayer;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.showingTrackInfo = false;
	}
}
