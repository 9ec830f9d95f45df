/*
 * Turns user drags on the seek bar into seeks on the audio service and updates the time label.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class SeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
	final Audio103516 audio;

	SeekBarListener5(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes from setProgress have fromUser false and are ignored, so position updates never
		// seek; the label follows drags even when no playlist is playing.
		if (fromUser && null != audio.audioService) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
