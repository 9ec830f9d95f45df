/*
 * Scrolls the given ScrollView to the screen's scrollY. The offset is read when run, not when the
 * runnable is built.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
    final Audio103506 audio;
    final ScrollView scrollView;

    ScrollToRunnable2(Audio103506 audio2, ScrollView scrollView2) {
        this.audio = audio2;
        this.scrollView = scrollView2;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.scrollY);
    }
}
