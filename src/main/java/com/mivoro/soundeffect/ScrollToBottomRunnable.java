/*
 * Scrolls a ScrollView to the trackInfoScrollY offset of Audio103517, whatever its name suggests.
 * The field is read at run time and the horizontal offset is always set to 0.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    final Audio103517 audio;
    final ScrollView scrollView;
    
    ScrollToBottomRunnable(Audio103517 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Restores the saved vertical offset of the info text.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
