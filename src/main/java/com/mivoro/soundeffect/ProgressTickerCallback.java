/*
 * Flips the currentTimeView label of Audio103506 between shown and hidden on each run, so a caller
 * that reruns it on a timer makes the current time blink.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class ProgressTickerCallback implements Runnable {
    /**
     * The label and the blinkVisible flag both live on this screen, so whatever else reads the
     * flag sees the state this runnable left.
     */
    final Audio103506 audio;

    ProgressTickerCallback(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        // Each run flips the label's visibility, and blinkVisible holds the state for the next
        // run. With no view, nothing changes, including the flag.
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
