/*
 * Scrolls the given ScrollView to trackInfoScrollY, read when it runs rather than when it is
 * built, with x fixed at 0.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class Audio103498ScrollToPositionRunnable implements Runnable {
    final Audio103498 audio;
    final ScrollView scrollView;
    
    Audio103498ScrollToPositionRunnable(Audio103498 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
