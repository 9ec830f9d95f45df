/*
 * Turns user drags on the Audio103521 seek bar into seeks on AudioService and keeps the
 * elapsed-time label in step with the thumb.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class Audio103521SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio103521 audio;
    
    Audio103521SeekBarListener(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here. setProgress calls from the progress updater report fromUser
        // false, so they never trigger a seek.
        if (fromUser && this.audio.audioService != null) {
            // When isPlayingPlaylist is false the seek is skipped and only the label changes.
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            // The label follows the thumb even when no seek is made.
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    
    /**
     * Touch start and stop need no handling, since onProgressChanged acts on every move.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
