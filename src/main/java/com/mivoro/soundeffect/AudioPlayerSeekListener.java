/*
 * Turns user drags on the Audio103518 seek bar into service seeks, in milliseconds as
 * MediaPlayer.seekTo takes them, and keeps the time label in step with the thumb.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class AudioPlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio103518 activity;

    AudioPlayerSeekListener(Audio103518 audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The progress runnable's setProgress calls report fromUser false.
        if (fromUser && this.activity.audioService != null) {
            // isPlayingPlaylist gates the seek, and AudioService.seekTo itself ignores the call
            // while no track is prepared.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            // The clock follows the thumb even when no seek is made.
            this.activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
