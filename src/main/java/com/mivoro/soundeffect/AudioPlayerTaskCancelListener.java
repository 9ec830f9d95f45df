/*
 * When the dialog is cancelled and a track-info task exists, cancels that task with interruption,
 * releases it, clears the info fields and removes dialog 3. With no task it does nothing.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlayerTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio103518 activity;

	AudioPlayerTaskCancelListener(Audio103518 audioPlayer) {
		this.activity = audioPlayer;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.releaseInfoTask();
			this.activity.clearTrackInfo();
			this.activity.removeDialog(3);
		}
	}
}
