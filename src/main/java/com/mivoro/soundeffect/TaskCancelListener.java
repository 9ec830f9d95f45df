/*
 * When the attached dialog is cancelled and pendingTask is set, cancels it with true, releases the
 * info task, clears track info and removes dialog 3; otherwise does nothing.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio103515 audio;

	TaskCancelListener(Audio103515 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.pendingTask != null) {
			audio.pendingTask.cancel(true);
			audio.releaseInfoTask();
			audio.clearTrackInfo();
			audio.removeDialog(3);
		}
	}
}
