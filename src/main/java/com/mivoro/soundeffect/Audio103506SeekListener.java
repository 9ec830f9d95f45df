/*
 * Seek bar listener for Audio103506 that turns user drags into seek requests on the audio service
 * and shows the dragged position in the time label. The touch start and stop callbacks are empty,
 * so every progress step of a drag seeks at once. Seeks are sent only while the service plays this
 * activity's playlist.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class Audio103506SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio103506 audio;

    Audio103506SeekListener(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Only user drags act, so the updater's own setProgress calls never trigger a seek. The
        // time label follows the thumb even when no seek is sent.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
