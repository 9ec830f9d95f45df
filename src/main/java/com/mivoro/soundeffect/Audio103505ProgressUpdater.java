/*
 * Runnable that refreshes Audio103505's seek bar and current-time label from the audio service.
 * While the service is playing, it posts itself on the seek bar again one second later, so a
 * single post keeps a once-a-second refresh loop running until playback stops. When the seek bar
 * is not known yet, it hands over to updateSeekBar instead. It works only through the activity's
 * audioService, seekBar and progressUpdater fields.
 */
package com.mivoro.soundeffect;

final class Audio103505ProgressUpdater implements Runnable {
    final Audio103505 audio;
    
    Audio103505ProgressUpdater(Audio103505 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // With no service, nothing is updated and nothing is reposted, so the loop ends here.
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int currentPosition = this.audio.audioService.getCurrentPosition();
                // A position of -1 means there is none: the label shows 0:00 and SeekBar clamps -1
                // to its minimum.
                this.audio.seekBar.setProgress(currentPosition);
                if (currentPosition != -1) {
                    this.audio.setTimeCurrent(TimeFormatter.format(currentPosition));
                } else {
                    this.audio.setTimeCurrent("0:00");
                }
                // Reposts itself each second only while playing.
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
                }
                return;
            }
            // Without a seek bar, updateSeekBar looks it up again and refreshes the controls.
            this.audio.updateSeekBar();
        }
    }
}
