package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class AudioPlaylistSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio103520 activity;

	AudioPlaylistSeekListener(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user changes (fromUser true) act here. A seek reaches the service only when it plays
		// this playlist, but the clock label updates either way.
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			this.activity.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
