/*
 * Copies the service's playback position into the Audio103507 seek bar and time label. While the
 * service is playing, it posts progressUpdater again after 1000 ms.
 */
package com.mivoro.soundeffect;

final class ProgressTicker implements Runnable {
    final Audio103507 audio;

    ProgressTicker(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int pos = this.audio.audioService.getCurrentPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    this.audio.seekBar.setProgress(pos);
                    this.audio.setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    this.audio.seekBar.setProgress(pos);
                    this.audio.setTimeCurrent("0:00");
                }
                // Once playback stops, no further post is made, so the ticking ends until
                // progressUpdater is posted again.
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater,
                            1000);
                }
            } else {
                // With no seek bar yet, updatePlayerControls is called and nothing is rescheduled.
                this.audio.updatePlayerControls();
            }
        }
    }
}
