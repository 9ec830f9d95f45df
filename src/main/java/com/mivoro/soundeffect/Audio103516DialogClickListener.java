/*
 * Clears audio.showingTrackInfo when any button of the attached dialog is clicked; the which
 * argument is ignored.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103516DialogClickListener
	implements DialogInterface.OnClickListener {
	final Audio103516 audio;

	Audio103516DialogClickListener(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
