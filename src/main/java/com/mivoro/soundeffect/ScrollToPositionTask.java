/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY with x at 0; the value is
 * read when the task runs, not when it is created.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final ScrollView scrollView;
    final Audio103512 activity;

    ScrollToPositionTask(Audio103512 audio , ScrollView scrollView) {
        this.activity = audio;
        this.scrollView = scrollView;

    }

    @Override
    public final void run() {

        final ScrollView sv = this.scrollView;
        sv.scrollTo(0, this.activity.trackInfoScrollY);

    }
}
