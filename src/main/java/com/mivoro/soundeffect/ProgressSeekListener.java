package com.mivoro.soundeffect;

import android.widget.SeekBar;

/**
 * Seek bar listener that seeks to the playing position in the current audio stream.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio103514 activity;
	ProgressSeekListener(Audio103514 activity) { this.activity = activity; }
	
	/**
	 * setProgress calls from the progress updater arrive with fromUser false, so they never cause
	 * a seek.
	 */
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// lets not seek when the user isn't actually moving the bar
		if (!fromUser || activity.audioService == null) return;
		// only seek if the player is in the playlist state
		if (activity.isPlayingPlaylist()) activity.audioService.seekTo(progress);
		// update the textual position meter
		activity.setCurrentTime(TimeFormatter.format(progress));
	}

	/**
	 * All work happens in onProgressChanged, so every user drag step seeks.
	 */
	@Override
	public void onStartTrackingTouch(final SeekBar seekbar) {}
	@Override
	public void onStopTrackingTouch(final SeekBar seekbar) {}
}
