package com.mivoro.soundeffect;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio103507 audio;

    BlinkRunnable2(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        // Each run toggles blinkVisible and flips the label's visibility, so repeated runs make it
        // blink. INVISIBLE keeps the label's space in the layout.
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
