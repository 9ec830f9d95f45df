/*
 * Acts only on user drags while a playback service is bound. The service seeks only while the
 * activity plays its playlist, but the time text is updated either way, using the same position
 * units that ProgressUpdater3 reads from getCurrentPosition.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

/**
 * Seek bar change listener for local playback.
 */
final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
	final Audio103508 audio;
	
	SeekBarListener3(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}
			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {}
	
	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {}
}
