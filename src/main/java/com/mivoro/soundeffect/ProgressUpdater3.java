/*
 * Updates the seek bar and elapsed-time text from the service position, and reposts the activity's
 * progressUpdater every second while playing, so the loop ends once playback stops.
 */
package com.mivoro.soundeffect;

/**
 * Progress updater which reschedules the activity's updater while playing.
 */
final class ProgressUpdater3 implements Runnable {
	final Audio103508 audio;
	
	ProgressUpdater3(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				final int currentMs = audio.audioService.getCurrentPosition();
				// A position of -1 is still written to the seek bar, but the text then shows 0:00.
				if (currentMs != -1) {
					audio.seekBar.setProgress(currentMs);
					audio.setCurrentTime(TimeFormatter.format(currentMs));
				}
				else {
					audio.seekBar.setProgress(currentMs);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			}
			else {
				audio.updatePlaybackUi();
			}
		}
	}
}
