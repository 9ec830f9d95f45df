/*
 * Clears showingTrackInfo on Audio103520 for a click on any dialog button, because the button
 * index is not checked.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class AudioPlaylistClickListener implements DialogInterface.OnClickListener {
	final Audio103520 activity;

	AudioPlaylistClickListener(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		this.activity.showingTrackInfo = false;
	}
}
