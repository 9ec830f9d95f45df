/*
 * Blink step for an Audio103517 activity's current-time label. Each run applies blinkVisible to
 * the label and then inverts it, so repeated runs alternate between visible and invisible. While
 * no label is cached, neither the view nor the flag changes.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class Audio103517TickerCallback implements Runnable {
    final Audio103517 audio;
    
    Audio103517TickerCallback(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Each run flips visibility, and the flag holds the state for the next run.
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
