/*
 * Copies the audio service's position into the seek bar and current-time text, then, while the
 * service is playing, reposts the activity's seekUpdater after 1000 ms, so the display ticks about
 * once a second until playback stops.
 */
package com.mivoro.soundeffect;

final class ProgressTicker2 implements Runnable {
    final Audio103512 activity;

    ProgressTicker2(Audio103512 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            int i = -1;
            if (this.activity.seekBar != null) {
                i = this.activity.audioService.getCurrentPosition();
                // A position of -1 still goes to the bar, but the text reads 0:00 instead of a
                // formatted value.
                if (i != -1) {
                    this.activity.seekBar.setProgress(i);
                    this.activity.setTimeCurrent(TimeFormatter.format(i));
                } else {
                    this.activity.seekBar.setProgress(i);
                    this.activity.setTimeCurrent("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            } else {
                this.activity.updateSeekBar();
            }
        }
    }
}
