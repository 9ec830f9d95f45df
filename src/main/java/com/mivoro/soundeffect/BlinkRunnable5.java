/*
 * Alternately shows and hides the activity's timeCurrent view: each run applies blinkVisible, then
 * inverts it for the next run.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class BlinkRunnable5 implements Runnable {
    final Audio103513 activity;

    BlinkRunnable5(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view, the flag is left unflipped.
        if (this.activity.timeCurrent == null) {
            return;
        }
        if (this.activity.blinkVisible) {
            this.activity.timeCurrent.setVisibility(View.VISIBLE);
        } else {
            this.activity.timeCurrent.setVisibility(View.INVISIBLE);
        }
        this.activity.blinkVisible = this.activity.blinkVisible ^ true;
    }
}
