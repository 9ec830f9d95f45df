/*
 * Forwards user drags on the seek bar to the Audio103503 activity's audio service and time
 * display.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio103503 activity;

    SeekBarListener(final Audio103503 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes not made by the user are ignored, as are all changes while no service
        // is set.
        if (fromUser && this.activity.audioService != null) {
            // Seeking happens only when the activity's playlist is playing, but the time text
            // follows the drag either way.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
