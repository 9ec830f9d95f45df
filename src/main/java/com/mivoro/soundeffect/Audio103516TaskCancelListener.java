/*
 * When the attached dialog is cancelled and an info task is pending, cancels that task with true,
 * releases it, clears the gathered track info and removes dialog 3; otherwise does nothing.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class Audio103516TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio103516 audio;

	Audio103516TaskCancelListener(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.releaseInfoTask();
			audio.clearTrackInfo();
			audio.removeDialog(3);
		}
	}
}
