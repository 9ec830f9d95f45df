/*
 * Copies the audio service's position into the seek bar and current-time text, and while the
 * service plays reposts positionUpdater after 1000 ms, giving a loop that ends when playback stops
 * or the service is gone.
 */
package com.mivoro.soundeffect;

// ---------------------------------------------------------------------------
// Progress ticker
// ---------------------------------------------------------------------------
final class ProgressTickerB implements Runnable {
    final Audio103513 activity;

    ProgressTickerB(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            int i = -1;
            if (this.activity.seekBar != null) {
                i = this.activity.audioService.getCurrentPosition();
                // For -1 the bar still receives -1, but the text is fixed at 0:00.
                if (i != -1) {
                    this.activity.seekBar.setProgress(i);
                    this.activity.setTimeCurrent(TimeFormatter.format(i));
                } else {
                    this.activity.seekBar.setProgress(i);
                    this.activity.setTimeCurrent("0:00");
                }
                // Example: started at position 0 while playing, it runs again at about 1 s, 2 s
                // and so on; once isPlaying is false the chain is not reposted.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000);
                }
            } else {
                // Without a seek bar, updateSeekBar looks it up again and refreshes the controls.
                this.activity.updateSeekBar();
            }
        }
    }
}
