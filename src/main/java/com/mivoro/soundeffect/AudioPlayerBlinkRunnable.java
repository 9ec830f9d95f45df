/*
 * Each run shows or hides the activity's blinkView according to blinkVisible, then flips that flag
 * so the next run does the opposite; a null blinkView leaves both untouched.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class AudioPlayerBlinkRunnable implements Runnable {
    final Audio103518 activity;

    AudioPlayerBlinkRunnable(Audio103518 audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void run() {
        if (this.activity.blinkView != null) {
            if (this.activity.blinkVisible) {
                this.activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.activity.blinkView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
