/*
 * Clears audio.showingTrackInfo when the attached dialog is cancelled, so the activity stops
 * treating track info as shown.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103516DialogCancelListener
	implements DialogInterface.OnCancelListener {
	final Audio103516 audio;

	Audio103516DialogCancelListener(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
