/*
 * Toggles the current-time label once per run, so repeated runs make it blink; it does not
 * reschedule itself, so something else must run it again.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class Audio103498BlinkRunnable implements Runnable {
    final Audio103498 audio;
    
    Audio103498BlinkRunnable(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Without a label, the toggle is skipped and blinkVisible keeps its value.
        if (this.audio.timeCurrentView != null) {
            if (this.audio.blinkVisible) {
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
