/*
 * Copies the service's playback position into the seek bar and time label, and reposts
 * positionUpdater one second later while playing.
 */
package com.mivoro.soundeffect;

/**
 * A task that, when run, updates the seek bar's progress.
 */
final class ProgressUpdateTask implements Runnable {
	final Audio103516 audio;

	ProgressUpdateTask(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (null != audio.audioService) {
			if (audio.seekBar != null) {
				final int progress = audio.audioService.getCurrentPosition();
				// -1 goes to the seek bar as is, but the label shows 0:00.
				if (-1 != progress) {
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent(TimeFormatter.format(progress));
				} else {
					audio.seekBar.setProgress(progress);
					audio.setTimeCurrent("0:00");
				}
				// Once playback stops no repost is made, so updates end until positionUpdater is
				// posted again.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.positionUpdater, 1000);
				}
			}
		}
	}
}
