/*
 * Scrolls a ScrollView to the offset that Audio103521 saves in trackInfoScrollY, reading it at run
 * time rather than at construction, so the newest value is used.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {
    final Audio103521 audio;
    final ScrollView scrollView;
    
    ScrollToEndRunnable(Audio103521 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Restores only the saved vertical offset; the horizontal one is always reset to 0.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
