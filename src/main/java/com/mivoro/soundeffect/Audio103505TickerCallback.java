/*
 * One blink step for Audio103505's current-time label: each run shows or hides the label according
 * to blinkVisible, then inverts the flag. Running it repeatedly therefore makes the label flash;
 * with the flag false, a run hides the label and sets the flag true.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class Audio103505TickerCallback implements Runnable {
    final Audio103505 audio;
    
    Audio103505TickerCallback(Audio103505 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Each run flips visibility, and the flag holds the state for the next run. With no view,
        // nothing changes, including the flag.
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
