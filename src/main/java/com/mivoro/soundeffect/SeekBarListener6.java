/*
 * Links a SeekBar to the audio service of Audio103517. When audioService is set, a user drag seeks
 * the service to the thumb's position if a playlist is playing, and moves the current-time label
 * either way.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener {
    final Audio103517 audio;
    
    SeekBarListener6(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the label follows the thumb even when no seek is made.
        if (fromUser && this.audio.audioService != null) {
            if (this.audio.isPlayingPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            // progress is in the milliseconds TimeFormatter takes, so a thumb at 187000 shows
            // 3:07.
            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }
    
    /**
     * Touch start and stop do nothing, because seeking already happens continuously in
     * onProgressChanged as the thumb moves.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
