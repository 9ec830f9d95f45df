/*
 * Updates the Audio103521 seek bar and elapsed-time label from the service's playback position,
 * and reschedules itself once a second while playback continues. It does nothing without a service
 * and falls back to refreshControls when the seek bar is missing.
 */
package com.mivoro.soundeffect;

final class Audio103521ProgressUpdateRunnable implements Runnable {
    final Audio103521 audio;
    
    Audio103521ProgressUpdateRunnable(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                // The same value feeds both SeekBar progress and TimeFormatter.format, so the bar
                // and the label always show one position.
                int currentPosition = this.audio.audioService.getCurrentPosition();
                // A position of -1 means there is none: the label shows 0:00 and SeekBar clamps -1
                // to its minimum.
                if (currentPosition != -1) {
                    this.audio.seekBar.setProgress(currentPosition);
                    this.audio.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.audio.seekBar.setProgress(currentPosition);
                    this.audio.setCurrentTime("0:00");
                }
                // Reposts progressUpdater each second only while playing. Otherwise updates stop
                // until it is posted again.
                if (this.audio.audioService.isPlaying()) {
                    // progressUpdater is reposted rather than this object, so the loop continues
                    // with whatever runnable the activity holds in that field.
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
                    return;
                }
                // Both branches return, so refreshControls runs only when seekBar is null.
                return;
            }
            // Without a seek bar, refreshControls looks it up again and refreshes the controls.
            this.audio.refreshControls();
        }
    }
}
