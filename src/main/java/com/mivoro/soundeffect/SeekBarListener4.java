/*
 * Turns user drags on the seek bar into seeks on the audio service, but only while the service is
 * playing this activity's playlist; on every user drag the time text follows the thumb.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

// ---------------------------------------------------------------------------
// Seek bar
// ---------------------------------------------------------------------------
final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio103513 activity;

    SeekBarListener4(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. Calls to setProgress from the ticker report fromUser false and are
        // ignored.
        if (!fromUser || this.activity.audioService == null) {
            return;
        }
        // For another playlist the label still changes while the playback position stays put.
        if (this.activity.isPlayingThisPlaylist()) {
            this.activity.audioService.seekTo(progress);
        }
        this.activity.setTimeCurrent(TimeFormatter.format(progress));
    }

    /**
     * Touch start and stop need no handling; seeking happens on each progress change.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
