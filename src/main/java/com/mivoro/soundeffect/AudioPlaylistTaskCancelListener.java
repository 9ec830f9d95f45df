package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlaylistTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio103520 activity;

	AudioPlaylistTaskCancelListener(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		// Does nothing when no task exists. Otherwise it cancels it with true and closes dialog 3.
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.releaseInfoTask();
			this.activity.clearTrackInfo();
			this.activity.removeDialog(3);
		}
	}
}
