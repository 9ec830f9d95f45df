/*
 * Scrolls a ScrollView back to the offset that Audio103522 keeps in trackInfoScrollY. The field is
 * read when the runnable runs, not when it is built, so the latest saved offset is used.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollPositionRunnable implements Runnable {
    final Audio103522 audio;
    final ScrollView scrollView;
    
    ScrollPositionRunnable(Audio103522 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Restores only the saved vertical offset; the horizontal one is always reset to 0.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
