/*
 * Copies the audio service's position into the seek bar and the elapsed-time label. While playback
 * continues it reposts the activity's progressRunnable one second later, so updates stop once
 * isPlaying turns false.
 */
package com.mivoro.soundeffect;

final class AudioPlayerProgressRunnable implements Runnable {
    final Audio103518 activity;

    AudioPlayerProgressRunnable(Audio103518 audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                }
            } else {
                // Without a seek bar it defers to updateSeekBar and does not repost.
                this.activity.updateSeekBar();
            }
        }
    }
}
