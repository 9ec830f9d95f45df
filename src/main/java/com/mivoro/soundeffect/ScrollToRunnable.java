/*
 * Scrolls the given view vertically to the activity's saved trackInfoScrollY, with the horizontal
 * offset held at 0.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final ScrollView sv;
    final Audio103499 activity;

    ScrollToRunnable(final Audio103499 activity, final ScrollView sv) {
        this.activity = activity;
        this.sv = sv;
    }

    @Override
    public final void run() {
        this.sv.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
