/*
 * Copies the service's playback position into the Audio103506 seek bar and time label. While
 * playing, it posts seekUpdater again after 1000 ms.
 */
package com.mivoro.soundeffect;

// Guarded progress ticker
final class ProgressUpdater2 implements Runnable {
    final Audio103506 audio;

    ProgressUpdater2(Audio103506 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int pos = audio.audioService.getCurrentPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime("0:00");
                }
                // When playback stops, no further post is made, so the updates end until
                // seekUpdater is posted again.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekUpdater, 1000);
                }
            } else {
                // With no seek bar yet, updateSeekBar is called and nothing is rescheduled.
                audio.updateSeekBar();
            }
        }
    }
}
