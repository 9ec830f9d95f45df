/*
 * Clears showingTrackInfo on the Audio103515 screen when the attached dialog is cancelled.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
	final Audio103515 audio;

	DialogCancelListener4(Audio103515 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
