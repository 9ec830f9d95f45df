/*
 * Scrolls a ScrollView back to the offset that Audio103505 keeps in trackInfoScrollY. The field is
 * read at run time, so a later change to the saved offset still takes effect.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
    final Audio103505 audio;
    final ScrollView scrollView;
    
    ScrollRestoreRunnable(Audio103505 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        // Restores only the saved vertical offset; the horizontal one is always reset to 0.
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
