/*
 * On cancelling the info dialog, stops and releases any running info task, clears the track info
 * and removes dialog 3; with no task it does nothing.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

/**
 * Cancel task/dialog listener.
 */
final class CancelTaskListener3 implements DialogInterface.OnCancelListener {
	final Audio103508 audio;
	
	CancelTaskListener3(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.releaseInfoTask();
			audio.clearTrackInfo();
			audio.removeDialog(3);
		}
	}
}
