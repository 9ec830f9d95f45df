package com.mivoro.soundeffect;

/**
 * Runnable that updates seek bar progress.
 * Posted to the main UI thread.
 */
final class AltProgressUpdateRunnable implements Runnable {
	final Audio103515 activity;
	AltProgressUpdateRunnable(final Audio103515 activity) {
		this.activity = activity;
	}
	
	/**
	 * Posts itself again every 1000 ms only while playing. When playback stops the chain ends and
	 * must be posted anew. With no service there is no repost.
	 */
	@Override
	public void run() {
		// some safety first
		if (activity.audioService == null) return;
		// make sure the seek bar isn't null
		if (activity.seekBar != null) {
			// get the service's player's current position
			final int seekBarProgress = activity.audioService.getCurrentPosition();
			// check for a valid return
			if (seekBarProgress != -1) {
				// update the seek bar progress
				activity.seekBar.setProgress(seekBarProgress);
				// update the current time display
				activity.setCurrentTime(TimeFormatter.format(seekBarProgress));
			} else {
				// we got -1 back, show 0:00
				activity.seekBar.setProgress(seekBarProgress);
				// setProgress(-1) clamps to 0 on a SeekBar, matching the 0:00 text.
				activity.setCurrentTime("0:00");
			}
			// check to see if the player is playing still
			if (activity.audioService.isPlaying()) {
				// update again in a second 
				activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		} else {
			// seek bar was null so update the UI
			activity.updateSeekBar();
		}
	}
}
