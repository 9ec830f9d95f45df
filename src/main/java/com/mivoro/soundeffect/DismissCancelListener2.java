/*
 * Cancelling the dialog clears showingTrackInfo, the same effect DialogClickListener has on a
 * button press.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Dismiss cancel listener (clears showingTrackInfo flag).
 */
final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio103508 audio;
	
	DismissCancelListener2(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		audio.showingTrackInfo = false;
	}
}
