/*
 * Any button press on the dialog, whatever its index n, only clears the activity's
 * showingTrackInfo flag.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Dialog click listener that clears the showingTrackInfo flag.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
	final Audio103508 audio;
	
	DialogClickListener(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		audio.showingTrackInfo = false;
	}
}
