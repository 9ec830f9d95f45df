/*
 * Makes the elapsed-time label on Audio103520 blink. Each run flips both timeCurrent's visibility
 * and the blinkVisible flag, and does nothing while timeCurrent is null.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class AudioPlaylistBlinkRunnable implements Runnable {
    final Audio103520 activity;

    AudioPlaylistBlinkRunnable(Audio103520 audioPlaylist) {
        this.activity = audioPlaylist;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            // blinkVisible is the blink phase, so each run alternates VISIBLE (0)
            // and INVISIBLE (4) on timeCurrent.
            if (this.activity.blinkVisible) {
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flag is flipped after it is applied, so the first run uses the flag's starting
            // value.
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
