package com.mivoro.soundeffect;

import android.widget.SeekBar;

/**
 * Seek bar listener that seeks to the playing position in the current audio stream.
 */
final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio103515 activity;
	AltProgressSeekListener(Audio103515 activity) { this.activity = activity; }
	
	/**
	 * Updater calls to setProgress arrive with fromUser false, so they never seek.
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
	 * All work is in onProgressChanged, so each user drag step seeks.
	 */
	@Override
	public void onStartTrackingTouch(final SeekBar seekbar) {}
	@Override
	public void onStopTrackingTouch(final SeekBar seekbar) {}
}
