/*
 * Tick that copies AudioService's playback position into an Audio103517 activity's seek bar and
 * current-time label. It reposts the activity's seekUpdater through the seek bar one second later,
 * but only while the service reports playing, so the loop ends with the first tick that sees a
 * pause or stop. Nothing runs while no service is stored.
 */
package com.mivoro.soundeffect;

final class Audio103517SeekUpdateRunnable implements Runnable {
    final Audio103517 audio;
    
    Audio103517SeekUpdateRunnable(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int currentPosition = this.audio.audioService.getCurrentPosition();
                // A position of -1 means there is none: the label shows 0:00.
                this.audio.seekBar.setProgress(currentPosition);
                if (currentPosition != -1) {
                    this.audio.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.audio.setCurrentTime("0:00");
                }
                // Reposted each second only while playing.
                if (this.audio.audioService.isPlaying()) {
                    // The object posted is the activity's seekUpdater field, so the loop continues
                    // with that instance.
                    this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000);
                }
                return;
            }
            // Without a seek bar, updateSeekBar looks it up again and refreshes the controls.
            this.audio.updateSeekBar();
        }
    }
}
