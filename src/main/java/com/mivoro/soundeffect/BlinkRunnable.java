/*
 * Flips the activity's current-time view between visible and invisible on each run.
 */
package com.mivoro.soundeffect;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio103503 activity;

    BlinkRunnable(final Audio103503 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Without the view, nothing happens and blinkVisible keeps its value.
        if (this.activity.timeCurrentView != null) {
            // The flag names the state to apply now and is then inverted, so true shows the view
            // and the following run hides it.
            if (this.activity.blinkVisible) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
