/*
 * Clears showingTrackInfo on the Audio103515 screen when any button of the attached dialog is
 * clicked.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener {
	final Audio103515 audio;

	DialogClickListener3(Audio103515 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
