/*
 * Updates an Audio103503 activity's seek bar and current-time text from the audio service's
 * playback position.
 */
package com.mivoro.soundeffect;

final class ProgressUpdateRunnable implements Runnable {
    final Audio103503 activity;

    ProgressUpdateRunnable(final Audio103503 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                final int pos = this.activity.audioService.getCurrentPosition();
                // A position of -1 is still written to the seek bar, but the time text shows 0:00
                // instead of a formatted value.
                if (pos != -1) {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTimeText("0:00");
                }
                // The activity's seekUpdater is posted again after 1000 ms only while the service
                // is playing.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
                }
            }
            else {
                // Without a seek bar, updateSeekBar is called instead.
                this.activity.updateSeekBar();
            }
        }
    }
}
