/*
 * Drives a periodic callback through a Handler: startBlinking posts this object once, and each run
 * calls the wrapped Runnable and reposts itself after 500 ms. The loop goes on until stopBlinking
 * removes the pending post.
 */
package com.mivoro.soundeffect;

import android.os.Handler;

/**
 * Runs a blink Runnable every half second between startBlinking and stopBlinking, on the thread
 * that created it. Stopping leaves the view as the last run left it; the caller makes it visible.
 */
final class ProgressIndicator implements Runnable {
    /**
     * new Handler() binds to the Looper of the creating thread, so an instance must be built on a
     * thread that has one.
     */
    private final Handler handler = new Handler();
    private final Runnable blink;
    private boolean blinking;

    ProgressIndicator(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starting again while blinking changes nothing.
     */
    void startBlinking() {
        if (!this.blinking) {
            this.blinking = true;
            this.handler.post(this);
        }
    }

    void stopBlinking() {
        this.blinking = false;
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        this.blink.run();
        this.handler.postDelayed(this, 500);
    }
}
