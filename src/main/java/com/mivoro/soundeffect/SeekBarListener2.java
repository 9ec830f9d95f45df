/*
 * Handles seek bar moves on Audio103507: user drags update the time label, and seek the service
 * only while the playlist is playing.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio103507 audio;

    SeekBarListener2(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Changes with fromUser false, such as setProgress calls, are ignored, as are drags made
        // while audioService is null.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop need no work; seeking happens only in onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
