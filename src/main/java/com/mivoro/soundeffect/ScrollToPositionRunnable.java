/*
 * Scrolls the given ScrollView to the left edge at Audio103509's trackInfoScrollY; the offset is
 * read when run executes, not when the runnable is built.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements java.lang.Runnable {
    final com.mivoro.soundeffect.Audio103509 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(com.mivoro.soundeffect.Audio103509 audio103509, ScrollView scrollview) {
        activity = audio103509;
        scrollView = scrollview;
    }

            @Override
            public final void run()
            {
                scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
        }
