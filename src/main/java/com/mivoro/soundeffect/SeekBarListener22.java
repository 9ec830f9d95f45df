package com.mivoro.soundeffect;

import android.widget.SeekBar;

/**
 * Seek bar change listener for Audio103509.
 * On user drag, seeks (while playing the playlist) and updates the time display.
 */
final class SeekBarListener22 implements SeekBar.OnSeekBarChangeListener {
	final Audio103509 audio;

	SeekBarListener22(Audio103509 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
		// Only user drags act; programmatic setProgress calls arrive with fromUser false.
		if (fromUser && audio.audioService != null) {
			// The service seeks only while this playlist plays; the time text follows the drag
			// regardless.
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}
	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
